package com.garmedor.vfs.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.http4.Http4FileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileObject;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileProvider;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileSystem;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.webdav4s.Webdav4sFileNameParser;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * The jackrabbit2 WebDAV provider, for the {@code webdav} and {@code webdavs} schemes, mended for
 * servers such as Apache's mod_dav: a folder addressed without its trailing slash answers 301,
 * which is followed for every method (a PROPFIND stays a PROPFIND); a PROPFIND's answer is read
 * whole before the provider releases the connection; and the folder's own entry of a listing,
 * which the provider takes for a child when its href is path-only ("/dav/"), is dropped.
 */
final class WebdavFileProvider extends Webdav4FileProvider {

    /** @param secure true for WebDAV over HTTPS */
    WebdavFileProvider(final boolean secure) {
        if (secure) {
            setFileNameParser(Webdav4sFileNameParser.getInstance());
        }
    }

    @Override
    protected HttpClientBuilder createHttpClientBuilder(final Http4FileSystemConfigBuilder builder,
            final GenericFileName rootName, final FileSystemOptions fileSystemOptions) throws FileSystemException {
        // WebDAV doesn't follow redirects by default
        final FileSystemOptions follow = (FileSystemOptions) fileSystemOptions.clone();
        builder.setFollowRedirect(follow, true);
        return super.createHttpClientBuilder(builder, rootName, follow)
                .setRedirectStrategy(new DefaultRedirectStrategy() {
                    @Override
                    protected boolean isRedirectable(final String method) {
                        return true;
                    }

                    @Override
                    public HttpUriRequest getRedirect(final HttpRequest request, final HttpResponse response,
                            final HttpContext context) throws ProtocolException {
                        return RequestBuilder.copy(request).setUri(getLocationURI(request, response, context)).build();
                    }
                })
                // the provider releases the connection before it reads a multistatus: read it first
                .addInterceptorLast((HttpResponseInterceptor) (response, context) -> {
                    if (response.getEntity() != null && "PROPFIND".equals( //$NON-NLS-1$
                            HttpCoreContext.adapt(context).getRequest().getRequestLine().getMethod())) {
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                });
    }

    @Override
    protected FileSystem doCreateFileSystem(final FileName name, final FileSystemOptions fileSystemOptions)
            throws FileSystemException {
        final GenericFileName rootName = (GenericFileName) name;
        final FileSystemOptions opts = fileSystemOptions == null ? new FileSystemOptions() : fileSystemOptions;
        final Webdav4FileSystemConfigBuilder builder = Webdav4FileSystemConfigBuilder.getInstance();
        final UserAuthenticationData authData = UserAuthenticatorUtils.authenticate(opts, AUTHENTICATOR_TYPES);
        try {
            return new Webdav4FileSystem(rootName, opts, createHttpClient(builder, rootName, opts),
                    createHttpClientContext(builder, rootName, opts, authData)) {
                @Override
                protected FileObject createFile(final AbstractFileName fileName) throws Exception {
                    return new WebdavFileObject(fileName, this);
                }
            };
        } finally {
            UserAuthenticatorUtils.cleanup(authData);
        }
    }

    private static final class WebdavFileObject extends Webdav4FileObject {

        WebdavFileObject(final AbstractFileName name, final Webdav4FileSystem fileSystem) throws FileSystemException {
            super(name, fileSystem);
        }

        @Override
        protected FileObject[] doListChildrenResolved() throws Exception {
            final Map<FileName, FileObject> children = new LinkedHashMap<>();
            for (final FileObject child : super.doListChildrenResolved()) {
                // the provider takes the folder's own entry for a child of its name: keep only a real one, once
                if (!child.getName().getBaseName().equals(getName().getBaseName()) || child.exists()) {
                    children.put(child.getName(), child);
                }
            }
            return children.values().toArray(new FileObject[0]);
        }
    }
}
