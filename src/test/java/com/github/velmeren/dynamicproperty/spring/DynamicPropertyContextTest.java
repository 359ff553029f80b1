/*
 * Integration tests that drive the example Spring context against an in-process ZooKeeper server.
 * Writes go through DynamicPropertyManager and are observed through GlobalVars, listeners,
 * @DynamicValue fields and logback levels. The server and context start once for the class and are
 * shared by every test. Because changes arrive asynchronously, each check of a written value polls
 * with await.
 */
package com.github.velmeren.dynamicproperty.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.github.velmeren.dynamicproperty.DynamicPropertyChangeListener;
import com.github.velmeren.dynamicproperty.DynamicPropertyManager;
import com.github.velmeren.dynamicproperty.example.ExampleBean;
import com.github.velmeren.dynamicproperty.support.LogbackDynamicConfigurationHelper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The jobs that go through ZooKeeper, in the example's context on an in-process ZooKeeper server.
 * Archaius installs its configuration once a JVM, so they share one context.
 */
public class DynamicPropertyContextTest {

    private static TestingServer server;
    private static ClassPathXmlApplicationContext context;
    private static GlobalVars globalVars;
    private static DynamicPropertyManager manager;

    @BeforeClass
    public static void start() throws Exception {
        // Same startup as the example application: the server address goes into zk.connect before
        // the context is created.
        server = new TestingServer();
        System.setProperty("zk.connect", server.getConnectString());
        context = new ClassPathXmlApplicationContext("example-context.xml");
        globalVars = context.getBean(GlobalVars.class);
        manager = context.getBean(DynamicPropertyManager.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        server.close();
    }

    /**
     * Polls the condition every 20 ms and fails the test once more than 10 seconds have passed. A
     * condition that throws fails the test with that exception.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met within 10s");
            Thread.sleep(20);
        }
    }

    @Test
    public void readsFileValuesAndZooKeeperValuesWin() throws Exception {
        // Values loaded at startup are readable at once, and an unknown key yields the supplied
        // default.
        assertEquals("/opt/example/logs", globalVars.getValue("app.logs"));
        assertEquals("fallback", globalVars.getValue("no.such.key", "fallback"));
        // The log built from the startup properties must include the file value /opt/example/logs.
        assertTrue(globalVars.buildPropertiesLog("Configed Properties: ",
                context.getBean(PropertyPlaceholderConfigurer.class).getProperties()).contains("/opt/example/logs"));

        // The surrounding spaces in "  /srv/example " are trimmed on read, so the awaited value is
        // /srv/example.
        manager.updateValue("app.home", "  /srv/example ");
        await(() -> "/srv/example".equals(globalVars.getValue("app.home")));
    }

    @Test
    public void typedReads() {
        assertEquals(Integer.valueOf(3), globalVars.getInteger("app.retries"));
        assertEquals(Long.valueOf(3), globalVars.getLong("app.retries"));
        assertEquals(Double.valueOf(3), globalVars.getDouble("app.retries"));
        assertEquals(3, globalVars.getNumber("app.retries").intValue());
        assertEquals(Boolean.TRUE, globalVars.getBoolean("app.debug"));
        // A value that is not a boolean word makes the plain getter throw. The getters with
        // defaults below return the default both for missing and for unparseable values.
        try {
            globalVars.getBoolean("app.name");
            fail("an unknown word is no boolean");
        } catch (RuntimeException expected) {
        }

        assertEquals(Integer.valueOf(5), globalVars.getInteger("no.such.key", 5));
        assertEquals(Integer.valueOf(5), globalVars.getInteger("app.name", 5));
        assertEquals(Long.valueOf(5), globalVars.getLong("app.name", 5L));
        assertEquals(Double.valueOf(5), globalVars.getDouble("app.name", 5d));
        assertEquals(Boolean.FALSE, globalVars.getBoolean("app.name", false));
        // Without a default, a missing key gives null rather than an exception.
        assertNull(globalVars.getInteger("no.such.key"));
    }

    @Test
    public void zooKeeperStoreWritesAndReads() throws Exception {
        manager.updateValue("store.key", "{\"a\":1,\"b\":2}");
        // The written value appears asynchronously, so getCurrentValue is polled. The commas in
        // the JSON come back unsplit.
        await(() -> "{\"a\":1,\"b\":2}".equals(manager.getCurrentValue("store.key")));
        assertEquals("{\"a\":1,\"b\":2}", manager.getAllProperties().get("store.key"));
    }

    @Test
    public void listenersGetChangesUntilRemoved() throws Exception {
        final List<String> removed = new CopyOnWriteArrayList<String>();
        final List<String> kept = new CopyOnWriteArrayList<String>();
        DynamicPropertyChangeListener removedListener = recorder(removed);
        // Registration through GlobalVars returns true here, and it can be undone with
        // manager.removeChangeListener, as the v2 update shows.
        assertTrue(GlobalVars.registDynamicPropertyListener(globalVars, "listener.key", removedListener));
        manager.addChangeListener("listener.key", recorder(kept));

        manager.updateValue("listener.key", "v1");
        await(() -> removed.contains("v1") && kept.contains("v1"));

        manager.removeChangeListener("listener.key", removedListener);
        manager.updateValue("listener.key", "v2");
        await(() -> kept.contains("v2"));
        // Removal happened before v2 was written, so once the kept listener has v2 the removed one
        // must still hold only v1.
        assertEquals("[v1]", removed.toString());
    }

    private static DynamicPropertyChangeListener recorder(final List<String> values) {
        return new DynamicPropertyChangeListener() {
            @Override
            public void onUpdate(String value) {
                values.add(value);
            }

            @Override
            public void onDelete(String value) {
            }
        };
    }

    @Test
    public void dynamicValueFieldsFollowZooKeeper() throws Exception {
        final ExampleBean bean = context.getBean(ExampleBean.class);
        // 30 and the name are the startup values; the field initializers 10 and unnamed are not
        // seen.
        assertEquals(30, bean.getTimeout());
        assertEquals("dynamic-property example", bean.getName());

        manager.updateValue("app.timeout", "60");
        manager.updateValue("app.endpoint", "{\"host\":\"db.example.org\",\"port\":5432}");
        await(() -> bean.getTimeout() == 60 && bean.getEndpoint() != null);
        assertEquals("db.example.org", bean.getEndpoint().getHost());
        assertEquals(5432, bean.getEndpoint().getPort());

        // Deleting the node directly with Curator, bypassing the manager, still notifies the bean,
        // and timeout falls back to its field initializer 10.
        context.getBean(CuratorFramework.class).delete().forPath("/config/example/app.timeout");
        await(() -> bean.getTimeout() == 10);
    }

    @Test
    public void loggerLevelsFollowLogbackLoggers() throws Exception {
        final Logger logger = (Logger) LoggerFactory.getLogger("com.github.velmeren.dynamicproperty.example");
        assertEquals(Level.INFO, logger.getLevel());

        // Each line names one logger as name=LEVEL, and every listed logger is set, not only the
        // first.
        manager.updateValue(LogbackDynamicConfigurationHelper.LOGBACK_LOGGERS,
                "com.example.other=ERROR\ncom.github.velmeren.dynamicproperty.example=WARN");
        await(() -> Level.WARN.equals(logger.getLevel()));
        assertEquals(Level.ERROR, ((Logger) LoggerFactory.getLogger("com.example.other")).getLevel());
    }
}
