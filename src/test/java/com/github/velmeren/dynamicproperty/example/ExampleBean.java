/*
 * Spring bean whose @DynamicValue fields follow their properties. The tests show timeout starting
 * at the file value 30 and falling back to its initializer 10 when the ZooKeeper node is deleted.
 */
package com.github.velmeren.dynamicproperty.example;

import com.github.velmeren.dynamicproperty.spring.DynamicValue;

/**
 * 示例Bean：字段值随动态属性变化。*/
public class ExampleBean {

    @DynamicValue("app.timeout")
    private int timeout = 10;

    @DynamicValue("app.name")
    private String name = "unnamed";

    /**
     * Stays null until app.endpoint holds a JSON object, e.g.
     * {"host":"db.example.org","port":5432}, which becomes an Endpoint.
     */
    @DynamicValue(value = "app.endpoint", description = "JSON object")
    private Endpoint endpoint;

    public int getTimeout() {
        return timeout;
    }

    public String getName() {
        return name;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public String toString() {
        return "ExampleBean{timeout=" + timeout + ", name=" + name + ", endpoint=" + endpoint + "}";
    }

    /**
     * 以JSON表示的地址。
     */
    public static class Endpoint {

        private String host;

        private int port;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        @Override
        public String toString() {
            // Prints e.g. db.example.org:5432, or null:0 for an empty Endpoint.
            return host + ":" + port;
        }
    }
}
