/* Stand-in for the host's request reader helper: the request body decoded with the request's character set, UTF-8 by default (the host server is not available). */
package com.me.devicemanagement.framework.webclient.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {
    private static final SYMClientUtil INSTANCE = new SYMClientUtil();

    public static SYMClientUtil getInstance() {
        return INSTANCE;
    }

    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        String encoding = request.getCharacterEncoding();
        Charset charset = StandardCharsets.UTF_8;
        if (encoding != null && Charset.isSupported(encoding)) {
            charset = Charset.forName(encoding);
        }
        return new BufferedReader(new InputStreamReader(request.getInputStream(), charset));
    }
}
