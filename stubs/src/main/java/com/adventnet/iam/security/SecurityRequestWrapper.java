/* Stand-in for the host security layer's request wrapper (the host server is not available): an
 * HttpServletRequest wrapper that hands out multipart file parameters through the servlet Part API. */
package com.adventnet.iam.security;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The uploaded file of the named multipart parameter, or null when the request has none. */
    public UploadedFileItem getMultipartParameter(String name) {
        try {
            Part part = getPart(name);
            if (part == null) {
                return null;
            }
            try (InputStream in = part.getInputStream()) {
                return new UploadedFileItem(part.getSubmittedFileName(), in.readAllBytes());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No multipart file parameter " + name, e);
            return null;
        }
    }
}
