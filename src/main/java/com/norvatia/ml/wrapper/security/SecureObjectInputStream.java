/*
 * Deserializes Java objects only when every class named in the stream appears in a fixed list of
 * allowed names. ObjectInputStream calls resolveClass for each class descriptor it reads. The
 * override checks the name by exact string match before the normal class lookup runs, and any
 * other name ends the read with an IOException. An optional limit on how many list entries may be
 * passed before a match adds a second way to fail.
 */
package com.norvatia.ml.wrapper.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class SecureObjectInputStream extends ObjectInputStream {

    private static final String[] WHITE_LIST_OBJECTS = {
        "java.util.Properties",
        "java.util.ArrayList",
        "java.math.BigInteger",
        "java.util.Map",
        "java.util.List",
        "java.util.LinkedList",
        "java.util.HashMap",
        "java.util.Hashtable",
        "java.util.LinkedHashedMap",
        "java.util.LinkedHashMap",
        "java.util.TreeMap",
        "java.util.TreeSet",
        "java.util.Vector",
        "[Ljava.lang.Object;",
        "org.apache.spark.mllib.linalg.Matrix",
        "com.norvatia.ml.algo.topicmodeling.lda.LDAModelDetails",
        "com.norvatia.ml.algo.wordprediction.model.currentword.WordFrequencyMap",
        "com.norvatia.ml.algo.wordprediction.model.currentword.CWPModel",
        "com.norvatia.ml.algo.wordprediction.model.currentword.SegmentTree",
        "com.norvatia.ml.algo.wordprediction.model.nextword.SuccinctTrie",
        "com.norvatia.ml.algo.wordprediction.model.nextword.Trie",
        "com.norvatia.ml.algo.wordprediction.model.nextword.WordMap",
        "com.norvatia.ml.algo.wordprediction.model.nextword.TrieNode",
        "com.norvatia.ml.sequencemining.markovchain.model.WordHistogram",
        "com.norvatia.ml.sequencemining.markovchain.model.CorrelationEntry",
        "com.norvatia.ml.sequencemining.markovchain.model.CorrelatedGroups",
        "com.norvatia.ml.sequencemining.markovchain.model.MarkovChainModel",
        "com.norvatia.ml.algo.classification.emailzoner.EmailZonerData",
        "com.norvatia.ml.algo.classification.doc2vec.Doc2VecModelDetails",
        "com.norvatia.ml.algo.anomalydetection.matrixsketching.SketchMatrix",
        "com.norvatia.ml.algo.anomalydetection.matrixsketching.ConceptDriftTracker",
        "com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector$MatrixSketchingType",
        "com.norvatia.ml.algo.som.SOM",
        "com.norvatia.ml.algo.som.SOMParameters$DistanceMeasure",
        "com.norvatia.ml.algo.som.SOMParameters$NeighborhoodAdaptation",
        "com.norvatia.ml.algo.som.SOMParameters$LearningRateUpdateFunction",
        "com.norvatia.ml.algo.som.SOMParameters$CompetitionAccess",
        "javax.swing.tree.DefaultMutableTreeNode",
        "com.norvatia.ml.timeseries.outageprediction.Attribute",
        "com.norvatia.ml.timeseries.outageprediction.Level",
        "com.norvatia.ml.statistics.BasicStatistics",
        "com.norvatia.ml.algo.spellcheck.SpellChecker",
        "com.norvatia.ml.algo.recommendation.agentpredcition.AgentRatingModel",
        "com.norvatia.ml.lime.LimeTabularTrainerObjects",
        "org.apache.commons.math3.linear.RealMatrix",
        "org.apache.commons.math3.linear.Array2DRowRealMatrix",
        "org.apache.spark.api.java.JavaUtils$SerializableMapWrapper",
        "scala.collection.mutable.HashMap",
        "scala.collection.immutable.Map$Map2",
        "scala.collection.immutable.Map$Map4",
        "scala.collection.immutable.Map$Map1",
        "scala.collection.immutable.Map$Map3",
        "scala.collection.immutable.HashMap$SerializationProxy",
        "java.lang.Number",
        "java.lang.Integer",
        "java.lang.Double",
        "java.lang.Long",
        "java.lang.Enum",
        "java.lang.Boolean",
        "[I",
        "[[D",
        "[D",
        "[Ljava.lang.String;",
        "[[Ljava.lang.Double;",
        "[Ljava.lang.Double;"
    };

    /**
     * A value of -1 disables the limit. Any other value caps how many non-matching entries the
     * scan may pass before the class must be found.
     */
    private static int maxLinkedObjects = -1;

    protected SecureObjectInputStream() throws IOException, SecurityException {
        super();
    }

    public SecureObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String qualifiedClassName = desc.getName();
        boolean isAllowed = false;
        // Counts entries that did not match. A match breaks out before the limit check, so a class
        // that is found never fails on the limit.
        int i = 0;
        for (String name : WHITE_LIST_OBJECTS) {
            if (name.equals(qualifiedClassName)) {
                isAllowed = true;
                break;
            } else {
                i++;
            }
            // With a limit of 2, a listed class at position 5 still fails after three mismatches,
            // because i reaches 3 > 2.
            if (maxLinkedObjects != -1) {
                if (i > maxLinkedObjects) {
                    throw new IOException("Maximum Linked objects reached");
                }
            }
        }
        if (!isAllowed) {
            throw new IOException("Deserialization Process restricted on class name :---:" + qualifiedClassName + ":---:");
        }
        // Only an allowed name reaches the normal lookup, which loads the class.
        return super.resolveClass(desc);
    }

}
