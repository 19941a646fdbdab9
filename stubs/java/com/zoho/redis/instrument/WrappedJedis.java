/*
 * Stand-in for the outside Redis instrumentation library's WrappedJedis, which has no served
 * package. It does no instrumentation: commands run on the wrapped connection's client, and the
 * wrapper equals the wrapped connection so that the pool takes the wrapper back.
 */
package com.zoho.redis.instrument;

import redis.clients.jedis.Jedis;

public class WrappedJedis extends Jedis {

    private Jedis wrappedJedis;

    public WrappedJedis(String host) {
        super(host);
    }

    public void setWrappedJedis(Jedis jedis, String ip) {
        this.wrappedJedis = jedis;
        this.client = jedis.getClient();
    }

    @Override
    public boolean equals(Object other) {
        Object target = other instanceof WrappedJedis ? ((WrappedJedis) other).wrappedJedis : other;
        return wrappedJedis.equals(target);
    }

    @Override
    public int hashCode() {
        return wrappedJedis.hashCode();
    }
}
