/*
 * Stand-in for the host server's part (the host server is not available): boots the database, records the start,
 * registers the module's queue processors, creates and starts the module's service, and serves its REST controllers,
 * its table views (TableViews) and the agents' servlet on 127.0.0.1. Sign-in is not rebuilt: every REST request runs
 * as the administrator.
 */
package standin;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.applicationcontrol.core.ACPInternalListenerDP;
import com.me.smp.applicationcontrol.core.ACPSomListenerDataProcessor;
import com.me.smp.applicationcontrol.core.AppCtrlDataProcessor;
import com.me.smp.applicationcontrol.core.AppCtrlServlet;
import com.me.smp.applicationcontrol.core.AppCtrlStatusDataProcessor;
import com.me.smp.applicationcontrol.onpremise.AppCtrlOPServiceHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.logging.Logger;
import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ExceptionMapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONObject;

public class HostServer {
    private static final Logger LOGGER = Logger.getLogger(HostServer.class.getName());

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until the Jetty server stops, so the process keeps serving
        // until it is stopped.
        start(Integer.parseInt(System.getProperty("port", "8080"))).join();
    }

    /** Boots the host's part and the module, and serves on 127.0.0.1:port (0 picks a free port). */
    public static Server start(int port) throws Exception {
        System.setProperty("server.home", new File(System.getProperty("server.home", "server")).getAbsolutePath());
        // The uptime row is written before the module's service is created and started.
        recordStart();
        DCQueueHandler.registerProcessor("appctrl-scan-data", AppCtrlDataProcessor.class);
        DCQueueHandler.registerProcessor("appctrl-request-access", AppCtrlDataProcessor.class);
        DCQueueHandler.registerProcessor("appctrl-policy-status", AppCtrlStatusDataProcessor.class);
        DCQueueHandler.registerProcessor("acp-som-listener-queue", ACPSomListenerDataProcessor.class);
        DCQueueHandler.registerProcessor("acp-internal-listener-queue", ACPInternalListenerDP.class);

        AppCtrlOPServiceHandler service = new AppCtrlOPServiceHandler();
        service.create(null);
        service.start();

        ResourceConfig api = new ResourceConfig()
                .registerClasses(JerseyControllerLoader.getInstance().getControllerClasses())
                .register(JacksonFeature.class).register(MultiPartFeature.class)
                .register(RolesAllowedDynamicFeature.class).register(TableViews.class)
                .register(SignIn.class).register(ApiErrors.class);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new ServletContainer(api)), "/api/v1/*");
        context.addServlet(AppCtrlServlet.class, "/AppCtrlServlet");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        // getURI reports the port actually bound, which differs from the argument when port 0 was
        // asked for.
        LOGGER.info("Serving http://127.0.0.1:" + server.getURI().getPort() + "/api/v1/ and /AppCtrlServlet");
        return server;
    }

    /** The host keeps one DCServerUptimeHistory row per start. */
    private static void recordStart() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO DCServerUptimeHistory (DC_UPTIME_RECORD_ID) "
                     + "SELECT COALESCE(MAX(DC_UPTIME_RECORD_ID), 0) + 1 FROM DCServerUptimeHistory")) {
            ps.executeUpdate();
        }
    }

    /** Plain sign-in: the administrator, with the roles the user tables give it, is the user of every REST request. */
    @Priority(Priorities.AUTHENTICATION)
    public static class SignIn implements ContainerRequestFilter, ContainerResponseFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            AuthUtilAccessAPI auth = ApiFactoryProvider.getAuthUtilAccessAPI();
            DCUser user = new DCUser(auth.getUserID(), auth.getLoginID(), auth.getLoginName());
            ApiFactoryProvider.setCurrentUserID(user.getUserID());
            // The secure flag is read from the container's context before that context is
            // replaced, so the new context reports the same value.
            boolean secure = request.getSecurityContext().isSecure();
            request.setSecurityContext(new SecurityContext() {
                public Principal getUserPrincipal() { return user; }
                public boolean isUserInRole(String role) { return DMUserHandler.isUserInRole(user.getLoginID(), role); }
                public boolean isSecure() { return secure; }
                public String getAuthenticationScheme() { return "FORM"; }
            });
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            // Clearing the user after each response keeps the request thread from carrying it into
            // a later request.
            ApiFactoryProvider.setCurrentUserID(null);
        }
    }

    /** A DCAPIException becomes an HTTP error with its code and message. */
    public static class ApiErrors implements ExceptionMapper<DCAPIException> {
        @Override
        public Response toResponse(DCAPIException e) {
            JSONObject body = new JSONObject(Map.of("error_code", e.getErrorCode(),
                    "error_description", String.valueOf(e.getErrorMessage())));
            return Response.status(e.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
        }
    }
}
