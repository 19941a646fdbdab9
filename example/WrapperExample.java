/*
 * What a caller of the library does, printing what comes back: settings start, the cache, and a
 * model file kept in the storage service. Run it as the README says.
 */
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.cache.CacheManager;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.conf.MLConf;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.storage.StratusStorageHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class WrapperExample {

    public static void main(String[] args) throws Exception {
        // The home folder is the first argument or "example-home" under the working directory; it
        // has to be set before the model storage path is read below, since that path is built from
        // it.
        MLConf.init(new File(args.length > 0 ? args[0] : "example-home").getAbsolutePath());

        // The three pushes put a model object, a property and a data list under the same key, and
        // each is read back; isAvailable is then expected to print true.
        RedisCacheManager cache = CacheManager.getRedisCacheManager();
        ModelKey key = new ModelKey("example", "m1", "linear");
        HashMap<String, Double> weights = new HashMap<>();
        weights.put("bias", 0.5);
        weights.put("slope", 2.0);
        cache.pushModelObjectIntoCache(key, weights);
        cache.pushPropertyIntoCache(key, new JSONObject().put("features", 1));
        cache.pushModelIntoCache(key, new String[] {"1.0,2.5", "2.0,4.5"});
        System.out.println("model object: " + cache.getModelObjectFromCache(key));
        System.out.println("property: " + cache.getPropertyFromCache(key));
        System.out.println("data list: " + cache.getListItemsFromCache(key));
        System.out.println("available: " + cache.isAvailable(key));

        // With home example-home this is example-home/models/m1/model.zip, the file persistModel
        // and fetchModel use for model id "m1", as the storage test also expects.
        Path modelFile = Paths.get(ConfManager.getModelStoragePath(), "m1", "model.zip");
        Files.createDirectories(modelFile.getParent());
        // Closing the zip stream at the end of the block finishes the archive, so the file is
        // complete before it is uploaded.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(modelFile))) {
            zip.putNextEntry(new ZipEntry("weights.txt"));
            zip.write(weights.toString().getBytes(StandardCharsets.UTF_8));
        }
        FileStorageHandler storage = new StratusStorageHandler();
        // "42" is the user id (zuid); the local file is deleted next so the size printed after
        // fetchModel can only come from the stored copy.
        storage.persistModel("m1", "42");
        Files.delete(modelFile);
        storage.fetchModel("m1", "42");
        System.out.println("fetched model.zip: " + Files.size(modelFile) + " bytes");
    }
}
