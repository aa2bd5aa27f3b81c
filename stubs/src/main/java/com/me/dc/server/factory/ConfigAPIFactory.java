/* Stand-in for the host's per-configuration collection lifecycle interface (the host server is not available). */
package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.Properties;

public interface ConfigAPIFactory {

    Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException;

    Properties persistCollection(Properties props);

    Properties persistModifiedCollection(Properties props);

    Properties deleteCollection(Long collectionId);

    Properties deployCollection(Properties props);

    Properties persistAndDeployCollection(Properties props);

    Properties persistAndDeployModifiedCollection(Properties props);
}
