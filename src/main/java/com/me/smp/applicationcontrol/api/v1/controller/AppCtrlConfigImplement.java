/*
 * Turns configuration-collection callbacks into calls on a fresh AppCtrlConfigHandler per
 * operation, returning the Properties the handler produces. Apart from the logger and the class
 * name used in log entries, calls share no state. The Properties-based methods declare no checked
 * exceptions, so they wrap handler failures in RuntimeException with the original as cause.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.smp.applicationcontrol.core.AppCtrlConfigHandler;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Bridges the configuration collection framework to the application control handler. Every
 * operation logs an exception; all but deleteCollection then pass it on to the caller.
 */
public class AppCtrlConfigImplement implements ConfigAPIFactory {

    /**
     * Log entries go to "AppCtrlLogger" under this class's name. Every entry carries the same
     * fixed method-name string, so only the message text tells the operations apart.
     */
    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private String sourceClass = AppCtrlConfigImplement.class.getName();

    /**
     * The catch rethrows the caught exception itself. Java's precise rethrow lets it pass the
     * DCAPIException clause, so callers get the handler's exception type intact.
     */
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties props;
        try {
            props = new AppCtrlConfigHandler().constructSingleConfigProps(collnObject, action, loginId);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while constructSingleConfigProps of AppCtrl config properties for collection creation::",ex);
            throw ex;
        }
        return props;
    }

    @Override
    public Properties persistCollection(Properties props) {
        try {
            // The assignment happens only on success, so the failure log below records the
            // properties as they were passed in.
            props = new AppCtrlConfigHandler().persistCollection(props);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistCollection of AppCtrl config properties for collection creation::"+props,ex);
            // Wrapping is needed because this signature allows no checked exceptions. The
            // handler's exception remains available as the cause.
            throw new RuntimeException(ex);
        }
        return props;
    }
    @Override
    public Properties persistModifiedCollection(Properties props) {
        // Same pattern as persistCollection, applied to an already existing collection.
        try {
            props = new AppCtrlConfigHandler().persistModifiedCollection(props);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistModifiedCollection of AppCtrl config properties for collection creation::"+props,ex);
            throw new RuntimeException(ex);
        }
        return props;
    }

    @Override
    public Properties deleteCollection(Long collectionID) {
        // On failure this empty placeholder is returned; the log message below records the
        // collection ID.
        Properties props = new Properties();
        try {
            // A failure is only logged, so callers get no exception from this method.
            props = new AppCtrlConfigHandler().deleteCollection(collectionID);
        }catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while deleteCollection of AppCtrl config properties for collection ::"+collectionID,ex);
        }
        return props;
    }

    @Override
    public Properties deployCollection(Properties props) {
        try {
            // Same wrap-and-rethrow pattern as the persist operations.
            props = new AppCtrlConfigHandler().deployCollection(props);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while deployCollection of AppCtrl config properties for collection creation::"+props,ex);
            throw new RuntimeException(ex);
        }
        return props;
    }

    @Override
    public Properties persistAndDeployCollection(Properties props) {
        try {
            // Persist and deploy happen in one handler call. On failure the log records the
            // properties as they were passed in.
            props = new AppCtrlConfigHandler().persistAndDeployCollection(props);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistAndDeployCollection of AppCtrl config properties for collection creation::"+props,ex);
            throw new RuntimeException(ex);
        }
        return props;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties props) {
        try {
            // Same as persistAndDeployCollection, for a modified collection.
            props = new AppCtrlConfigHandler().persistAndDeployModifiedCollection(props);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistAndDeployModifiedCollection of AppCtrl config properties for collection creation::"+props,ex);
            throw new RuntimeException(ex);
        }
        return props;
    }
}
