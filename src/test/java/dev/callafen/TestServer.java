package dev.callafen;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** Boots the stand-in host with the plug-in from the test class path, as the console does. */
final class TestServer implements AutoCloseable {
    final File dir; final Host host; private boolean stopped;

    TestServer(File dir) { this.dir = dir; host = Host.start(dir, TestServer.class.getClassLoader(), new PrintStream(OutputStream.nullOutputStream())); host.tickMillis(0); }

    /** Runs console lines; returns everything they printed. */
    List<String> run(String... lines) { List<String> out = new ArrayList<>(); for (String line : lines) out.addAll(host.run(line)); return out; }
    /** Runs console lines; the output joined by newlines, for contains checks. */
    String out(String... lines) { return String.join("\n", run(lines)); }
    CallaFenPlugin plugin() { return (CallaFenPlugin) host.plugin(); }
    void stop() { if (!stopped) { stopped = true; host.stop(); } }
    @Override public void close() { stop(); }
}
