package com.garmedor;

/**
 * The running application.
 */
public final class App {

    private static final App INSTANCE = new App();

    private final DocBoss docBoss = new DocBoss();

    private App() {
    }

    public static App instance() {
        return INSTANCE;
    }

    /** Keeps track of the documents opened. */
    public DocBoss docBoss() {
        return docBoss;
    }
}
