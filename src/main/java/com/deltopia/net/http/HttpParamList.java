package com.deltopia.net.http;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parameters of an HTTP request (name/value pairs in their order), e.g. of an OAuth redirect.
 */
public final class HttpParamList {

    private final List<String[]> params;

    private HttpParamList(List<String[]> params) {
        this.params = Collections.unmodifiableList(new ArrayList<>(params));
    }

    /**
     * @param name     the parameter name
     * @param required true if the parameter must be there
     * @return the (first) value of the parameter; null if it is missing and not required
     * @throws IllegalArgumentException if a required parameter is missing
     */
    public String getValue(String name, boolean required) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        if (required) {
            throw new IllegalArgumentException("Missing request parameter: " + name); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    public String toString() {
        // names only: values may be secrets (authorization codes)
        final StringBuilder sb = new StringBuilder("HttpParamList"); //$NON-NLS-1$
        sb.append('[');
        for (int i = 0; i < params.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(params.get(i)[0]); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.append(']').toString();
    }

    /**
     * Builds a {@link HttpParamList}.
     */
    public static final class Builder {

        private final List<String[]> params = new ArrayList<>();

        /**
         * Adds the parameters of the URI's query ("a=1&b=x%20y"; '+' is a space), decoded as UTF-8.
         */
        public Builder parseFromUri(URI uri) {
            final String query = uri.getRawQuery();
            if (query == null || query.isEmpty()) {
                return this;
            }
            for (String pair : query.split("&")) { //$NON-NLS-1$
                if (pair.isEmpty()) {
                    continue;
                }
                final int eq = pair.indexOf('=');
                final String name = (eq < 0) ? pair : pair.substring(0, eq);
                final String value = (eq < 0) ? "" : pair.substring(eq + 1); //$NON-NLS-1$
                params.add(new String[] { URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8) });
            }
            return this;
        }

        public HttpParamList build() {
            return new HttpParamList(params);
        }
    }
}
