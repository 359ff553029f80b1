/*
 * Starts an in-process ZooKeeper and loads the example Spring context against it, then prints the
 * initial values. It writes three properties through the manager and waits until the bean and the
 * logger reflect them. It then prints again and shuts everything down.
 */
package com.github.velmeren.dynamicproperty.example;

import ch.qos.logback.classic.Logger;

import com.github.velmeren.dynamicproperty.DynamicPropertyManager;
import com.github.velmeren.dynamicproperty.spring.GlobalVars;
import com.github.velmeren.dynamicproperty.support.LogbackDynamicConfigurationHelper;

import org.apache.curator.test.TestingServer;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例程序：在进程内启动ZooKeeper，加载example-context.xml，更新动态属性并打印变化。*/
public class ExampleApplication {

    /**
     * Cast to the logback Logger so that its level can be read. Its name, the package name, is
     * what the logback.loggers value below targets.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ExampleApplication.class.getPackage().getName());

    public static void main(String[] args) throws Exception {
        TestingServer server = new TestingServer();
        // The server address is published as a system property before the context is created, so
        // the context built next can read it.
        System.setProperty("zk.connect", server.getConnectString());
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
        GlobalVars globalVars = context.getBean(GlobalVars.class);
        ExampleBean bean = context.getBean(ExampleBean.class);
        DynamicPropertyManager manager = context.getBean(DynamicPropertyManager.class);

        System.out.println("app.name    = " + globalVars.getValue("app.name"));
        System.out.println("app.logs    = " + globalVars.getValue("app.logs"));
        System.out.println("app.timeout = " + globalVars.getInteger("app.timeout"));
        System.out.println("bean        = " + bean);
        System.out.println("logger " + logger.getName() + " level = " + logger.getLevel());

        System.out.println("updating app.timeout, app.endpoint and logback.loggers in ZooKeeper ...");
        manager.updateValue("app.timeout", "60");
        manager.updateValue("app.endpoint", "{\"host\":\"db.example.org\",\"port\":5432}");
        manager.updateValue(LogbackDynamicConfigurationHelper.LOGBACK_LOGGERS, logger.getName() + "=DEBUG");
        // Updates reach the bean and the logger asynchronously, so this polls every 50 ms for up
        // to 10 seconds. On timeout it carries on and prints whatever values are current.
        long deadline = System.currentTimeMillis() + 10000;
        while ((bean.getTimeout() != 60 || bean.getEndpoint() == null || !logger.isDebugEnabled())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        System.out.println("bean        = " + bean);
        System.out.println("zookeeper   = " + manager.getAllProperties());
        System.out.println("logger " + logger.getName() + " level = " + logger.getLevel());

        context.close();
        server.close();
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }
}
