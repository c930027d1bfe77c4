/*
 * Starts the two stand-in servers that cannot be had here: the CA's XML-RPC service portal
 * (CaPortal) and the web application of the applets' page (WebApp), on the loopback address.
 *
 *   java -cp <jar> standin.Servers [caPort] [webPort] [docsFolder] [postsFolder] [usersFile]
 *
 * Defaults: 8081, 8082, ./docs, ./posts, and the users file named by -Dstandin.users, else
 * ./stubs/ca-users.properties, else ./ca-users.properties. Port 0 takes a free port.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

public class Servers implements AutoCloseable {
    private final CaPortal ca;
    private final WebApp web;

    public Servers(int caPort, int webPort, Path usersFile, Path docs, Path posts) throws Exception {
        ca = new CaPortal(caPort, usersFile);
        web = new WebApp(webPort, docs, posts);
    }

    public Servers start() throws Exception {
        ca.start();
        try { web.start(); } catch (Exception e) { ca.stop(); throw e; }
        return this;
    }

    public void stop() {
        web.stop();
        ca.stop();
    }

    @Override public void close() { stop(); }

    public CaPortal ca() { return ca; }
    public WebApp web() { return web; }

    /** -Dstandin.users, else stubs/ca-users.properties, else ca-users.properties (from the working folder). */
    public static Path defaultUsersFile() {
        String p = System.getProperty("standin.users");
        if (p != null) return Path.of(p);
        Path s = Path.of("stubs", "ca-users.properties");
        return Files.isRegularFile(s) ? s : Path.of("ca-users.properties");
    }

    public static void main(String[] args) throws Exception {
        int caPort = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        int webPort = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
        Path docs = Path.of(args.length > 2 ? args[2] : "docs");
        Path posts = Path.of(args.length > 3 ? args[3] : "posts");
        Path users = args.length > 4 ? Path.of(args[4]) : defaultUsersFile();
        Servers s = new Servers(caPort, webPort, users, docs, posts).start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        WebApp w = s.web();
        System.out.println("CA portal stand-in (ServicePortal): " + s.ca().url() + "   users from " + users.toAbsolutePath());
        System.out.println("Web stand-in:                       " + w.url() + "/");
        System.out.println("  documents (Sign.DataURL):         " + w.url() + "/docs/<name>   from " + w.docsFolder());
        System.out.println("  Sign.PostURL:                     " + w.postUrl("sign"));
        System.out.println("  Setup.PostURL:                    " + w.postUrl("setup"));
        System.out.println("  posts kept in                     " + w.postsFolder() + "   results at " + w.url() + "/result/<n>");
        System.out.println("Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
