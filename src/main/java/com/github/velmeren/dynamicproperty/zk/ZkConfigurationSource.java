/*
 * Reads and writes properties as child nodes of one ZooKeeper root through Curator. Reading is
 * inherited, and setProperty writes a key's value as UTF-8 bytes to root/key.
 */
package com.github.velmeren.dynamicproperty.zk;

import com.netflix.config.source.ZooKeeperConfigurationSource;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * ZooKeeper属性源：根节点下的每个子节点是一个属性，节点名为属性名，节点数据(UTF-8)为属性值。*/
public class ZkConfigurationSource extends ZooKeeperConfigurationSource {

	private final CuratorFramework client ;
	private final String configRootPath ;

	public ZkConfigurationSource(CuratorFramework client, String configRootPath) {
		super(client, configRootPath);
		this.client = client ;
		this.configRootPath = configRootPath ;
	}

	/**
	 * 写入属性值：节点不存在时创建(包括父节点)，否则更新其数据。
	 */
	public synchronized void setProperty(String key, String value) throws Exception {
		String path = configRootPath + "/" + key ;
		byte[] data = value.getBytes(StandardCharsets.UTF_8) ;
		// Updating first needs only one call when the node exists. Only NoNodeException leads to
		// creating the node, and other Curator errors propagate to the caller.
		try {
			client.setData().forPath(path, data) ;
		}catch(KeeperException.NoNodeException e) {
			client.create().creatingParentsIfNeeded().forPath(path, data) ;
		}
	}
}
