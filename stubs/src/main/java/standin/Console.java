// Stand-in for the Paper server API: the console program. Arguments: [dataFolder] [pluginClassesDirOrJar]; reads one
// action a line from standard input until stop (the plug-in is disabled) or the end of input (no disable, as a crash).
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public final class Console {
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "run/plugins/CallaFen"), classes = new File(args.length > 1 ? args[1] : "plugin/target/classes");
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Host host = Host.start(data, new URLClassLoader(new URL[] {classes.toURI().toURL()}, Console.class.getClassLoader()), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) { host.run(line); if (line.trim().equals("stop")) break; }
        System.exit(0);
    }
}
