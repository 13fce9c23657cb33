/*
 * Starts one embedded Jetty server on a free port and drives the JSP pages under test over HTTP,
 * checking the page text or the files and servlet-context attributes the pages leave behind. start
 * and stop run once per class, so every test shares the server, webapp and base URL. The get
 * helper keeps the session cookie per test instance, so requests in one test share a session until
 * cookie is set back to null. save wraps get around save.jsp to make pages write responses to
 * disk.
 */
package com.cj.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagsTest
{
    private static Server server;
    private static WebAppContext webapp;
    /**
     * Listed first in the resource collection, so relative save targets end up here and are served
     * ahead of the source directories.
     */
    private static File root = new File("target/webroot");
    private static String base;
    private String cookie;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception
    {
	root.mkdirs();
	// Port 0 lets the OS pick a free port; the real port is read back once the server has started.
	server = new Server(0);
	// Registers annotation scanning ahead of the jetty-web.xml step, so annotated servlet classes
	// are discovered.
	Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
	webapp = new WebAppContext();
	webapp.setContextPath("/");
	// Resources are looked up in this order, so earlier directories win on name clashes.
	webapp.setBaseResource(new ResourceCollection(new String[] {root.getPath(), "src/main/webapp", "src/test/webapp"}));
	server.setHandler(webapp);
	server.start();
	base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception
    {
	server.stop();
    }

    private String get(String path) throws Exception
    {
	HttpURLConnection conn = (HttpURLConnection)new URL(base + path).openConnection();
	if(cookie != null)
	    conn.setRequestProperty("Cookie", cookie);
	// For status 400 and above getInputStream throws, so the error body is read from the error
	// stream instead.
	InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
	if(conn.getHeaderField("Set-Cookie") != null)
	    cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	int c;
	while((c = in.read()) >= 0)
	    out.write(c);
	in.close();
	// ISO-8859-1 maps each byte to one char, so any response decodes without loss.
	return out.toString("ISO-8859-1");
    }

    private String save(String f, String p) throws Exception
    {
	// f names what to fetch and p where to store it; encoding keeps slashes and ampersands inside
	// the parameter values.
	return get("save.jsp?f=" + URLEncoder.encode(f, "UTF-8") + "&p=" + URLEncoder.encode(p, "UTF-8"));
    }

    @Test
    public void getWritesResponseIntoPage() throws Exception
    {
	assertTrue(get("get.jsp").contains("GET localhost ?get"));
	// Since the response is decoded as Latin-1, a match means each of the two non-ASCII letters
	// arrived as a single byte.
	assertEquals("gr\u00fc\u00dfe", get("utf8.jsp?m=get").trim());
	assertEquals("gr\u00fc\u00dfe", get("utf8.jsp?m=post").trim());
    }

    @Test
    public void getIntoPageVariableNamedById() throws Exception
    {
	assertTrue(get("index.jsp?url=" + base + "echo.jsp").contains("<pre>GET localhost"));
    }

    @Test
    public void postsParamsFormEncodedWithCharset() throws Exception
    {
	String page = get("post.jsp");
	assertTrue(page, page.contains("POST localhost ?post type=application/x-www-form-urlencoded;charset=ISO-8859-1"));
	// A space becomes + and & becomes %26, as form encoding requires.
	assertTrue(page, page.contains("a=x+y"));
	assertTrue(page, page.contains("b=b%26c"));
	// %FC is one byte, which shows the declared ISO-8859-1 charset was used for encoding.
	assertTrue(page, page.contains("c=%FC"));
    }

    @Test
    public void postsBodyWithoutParams() throws Exception
    {
	String page = get("body.jsp");
	assertTrue(page, page.contains("body=raw body"));
	assertTrue(page, page.contains("body=null length=0"));
	// (?s) lets .* match across line breaks in the page.
	assertTrue(page, page.matches("(?s).*\\?latin .* length=4.*"));
    }

    @Test
    public void setHeaderByValueOrBody() throws Exception
    {
	String page = get("header.jsp");
	assertTrue(page, page.contains("x=by value"));
	assertTrue(page, page.contains("x=by body"));
    }

    @Test
    public void applicationCacheIsSharedUntilTtlPasses() throws Exception
    {
	String first = get("cache.jsp?scope=application");
	assertTrue(first, first.contains("hits=1"));
	// Dropping the cookie starts a new session, so an identical page proves the cached result is
	// shared across sessions.
	cookie = null;
	assertEquals(first, get("cache.jsp?scope=application"));
	// The sleep has to outlast the cache lifetime so the next request refetches and shows hits=2.
	Thread.sleep(2500);
	assertTrue(get("cache.jsp?scope=application").contains("hits=2"));
	assertTrue(get("postcache.jsp?b=one").contains("body=one"));
	assertTrue(get("postcache.jsp?b=two").contains("body=two"));
    }

    @Test
    public void sessionCacheIsNotSharedWithAnotherSession() throws Exception
    {
	// A new session gets a fresh fetch (hits=2), and repeating the request in that session returns
	// the cached page.
	assertTrue(get("cache.jsp?scope=session").contains("hits=1"));
	cookie = null;
	String second = get("cache.jsp?scope=session");
	assertTrue(second, second.contains("hits=2"));
	assertEquals(second, get("cache.jsp?scope=session"));
    }

    @Test
    public void asynchShowsNothingAndReachesTarget() throws Exception
    {
	assertEquals("", get("async.jsp").trim());
	// Polls up to 50 times at 100 ms, about 5 s, for the attribute the asynchronous target sets.
	for(int i = 0; i < 50 && webapp.getServletContext().getAttribute("hits async") == null; i++)
	    Thread.sleep(100);
	assertNotNull(webapp.getServletContext().getAttribute("hits async"));
    }

    @Test
    public void localPathSavesResponse() throws Exception
    {
	File named = new File(tmp.getRoot(), "named.txt");
	save("echo.jsp?named", named.getPath());
	assertTrue(new String(Files.readAllBytes(named.toPath())).contains("GET localhost ?named"));

	// With a directory as p, the file takes the last path segment of the URL, echo.jsp, without
	// the query.
	save("echo.jsp?dir", tmp.getRoot().getPath());
	assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "echo.jsp").toPath())).contains("?dir"));

	File relative = new File(root, "relative.txt");
	// Removes any copy from an earlier run so the assertion below cannot pass on stale content.
	relative.delete();
	save("echo.jsp?relative", "relative.txt");
	assertTrue(new String(Files.readAllBytes(relative.toPath())).contains("?relative"));

	File bin = new File(tmp.getRoot(), "data.bin");
	assertTrue(save("data.bin", bin.getPath()).contains("non-text data"));
	// Binary content must be saved byte for byte even though the page only reports it as non-text.
	assertArrayEquals(Files.readAllBytes(new File("src/test/webapp/data.bin").toPath()), Files.readAllBytes(bin.toPath()));
    }

    @Test
    public void proxyForwardsRequest() throws Exception
    {
	assertTrue(get("proxy.jsp").contains("GET proxied.test ?proxy"));
    }

    @Test
    public void timeoutHoldsAfterOtherRequests() throws Exception
    {
	get("get.jsp");
	// An ordinary request runs first so the check shows the timeout still applies after
	// connections have served other requests.
	assertTrue(get("timeout.jsp").contains("Could not read/save response from " + base + "slow.jsp"));
    }

    @Test
    public void errorsAreReportedInPage() throws Exception
    {
	assertTrue(get("index.jsp?url=nowhere").contains("Could not connect to nowhere"));
	assertTrue(get("index.jsp?url=http://localhost:1/").contains("Could not read/save response from http://localhost:1/"));
	assertTrue(get("orphan.jsp").contains("Could not find ancestor GetPost"));
    }
}
