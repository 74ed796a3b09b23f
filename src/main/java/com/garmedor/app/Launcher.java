package com.garmedor.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox with the workbench bundles of target/bundles and target/wrappers and this plug-in
 * (target/classes), then runs {@link Application}. Class path: target/classes and org.eclipse.osgi only.
 * The configuration, instance (secure storage, the own known_hosts file) and user areas lie under target/rt.
 */
public class Launcher {

    /** bundles started explicitly, as the bundles.info of an Eclipse product does */
    private static final Map<String, String> START = Map.of(
            "org.apache.felix.scr", "@2:start", //$NON-NLS-1$ //$NON-NLS-2$
            "org.eclipse.equinox.common", "@2:start", //$NON-NLS-1$ //$NON-NLS-2$
            "org.eclipse.equinox.event", "@2:start", //$NON-NLS-1$ //$NON-NLS-2$
            "org.eclipse.core.runtime", "@start"); //$NON-NLS-1$ //$NON-NLS-2$

    public static void main(final String[] args) throws Exception {
        final Path target = Paths.get("target").toAbsolutePath(); //$NON-NLS-1$
        final Path rt = target.resolve("rt"); //$NON-NLS-1$
        final List<String> bundles = new ArrayList<>();
        try (Stream<Path> jars = Files.list(target.resolve("bundles"))) { //$NON-NLS-1$
            for (final Path jar : (Iterable<Path>) jars.sorted()::iterator) {
                final String bsn = symbolicName(jar);
                if (bsn != null && !bsn.equals("org.eclipse.osgi")) { //$NON-NLS-1$
                    bundles.add("reference:" + jar.toUri() + START.getOrDefault(bsn, "")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        try (Stream<Path> dirs = Files.list(target.resolve("wrappers"))) { //$NON-NLS-1$
            dirs.sorted().forEach(d -> bundles.add("reference:" + d.toUri())); //$NON-NLS-1$
        }
        bundles.add("reference:" + target.resolve("classes").toUri() + "@start"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // osgi.clean alone does not flush the extension registry cache: start from a new configuration area
        final Path configuration = rt.resolve("configuration"); //$NON-NLS-1$
        if (Files.exists(configuration)) {
            try (Stream<Path> files = Files.walk(configuration)) {
                for (final Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(f);
                }
            }
        }
        final Map<String, String> p = new HashMap<>();
        p.put("osgi.bundles", String.join(",", bundles)); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("osgi.bundles.defaultStartLevel", "4"); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("osgi.install.area", target.toUri().toString()); //$NON-NLS-1$
        p.put("osgi.configuration.area", configuration.toUri().toString()); //$NON-NLS-1$
        p.put("osgi.instance.area", rt.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("osgi.user.area", rt.resolve("user").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("eclipse.application", "com.garmedor.vfs.application"); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("osgi.compatibility.bootdelegation", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        EclipseStarter.setInitialProperties(p);
        int exit = 1;
        try {
            final Object result = EclipseStarter.run(args, null);
            if (result instanceof Integer) {
                exit = (Integer) result; // null: the application failed to start
            }
        } finally {
            EclipseStarter.shutdown();
        }
        System.exit(exit);
    }

    private static String symbolicName(final Path jar) throws IOException {
        try (JarFile jf = new JarFile(jar.toFile())) {
            final Manifest mf = jf.getManifest();
            final String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
            return bsn == null ? null : bsn.split(";")[0].trim(); //$NON-NLS-1$
        }
    }
}
