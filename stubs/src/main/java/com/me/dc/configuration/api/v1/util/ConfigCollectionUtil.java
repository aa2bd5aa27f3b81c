/* Stand-in for the host's configuration REST helper that reads the API version from the media type (the host server is not available). */
package com.me.dc.configuration.api.v1.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class ConfigCollectionUtil {

    private static final ConfigCollectionUtil INSTANCE = new ConfigCollectionUtil();
    /** The version part of a vendor media type such as application/deployAppCtrlConfig.v1+json. */
    private static final Pattern VERSION = Pattern.compile("\\.(v[0-9]+)(\\+|;|$)", Pattern.CASE_INSENSITIVE);
    private static final String DEFAULT_VERSION = "v1";

    public static ConfigCollectionUtil getInstance() {
        return INSTANCE;
    }

    /** The version named in the request's Content-Type, "v1" when it names none. */
    public String getMimeVersionFromContentType(ContainerRequestContext requestContext) {
        String version = null;
        if (requestContext != null) {
            MediaType mediaType = requestContext.getMediaType();
            if (mediaType != null) {
                version = versionOf(mediaType.getSubtype());
            }
            if (version == null) {
                version = versionOf(requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE));
            }
        }
        return version != null ? version : DEFAULT_VERSION;
    }

    /** The version named in the request's Accept header, "v1" when it names none. */
    public String getMimeVersionFromAccept(ContainerRequestContext requestContext) {
        String version = null;
        if (requestContext != null) {
            List<MediaType> accepted = requestContext.getAcceptableMediaTypes();
            if (accepted != null) {
                for (MediaType mediaType : accepted) {
                    version = versionOf(mediaType.getSubtype());
                    if (version != null) {
                        break;
                    }
                }
            }
            if (version == null) {
                version = versionOf(requestContext.getHeaderString(HttpHeaders.ACCEPT));
            }
        }
        return version != null ? version : DEFAULT_VERSION;
    }

    private static String versionOf(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VERSION.matcher(text);
        return matcher.find() ? matcher.group(1).toLowerCase() : null;
    }
}
