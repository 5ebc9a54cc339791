package pcloud;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the local media server manager, searches the network once and serves the REST resources
 * at /api/pCloud/AllShare/* and local files at /contents/AllShare/file/{id}, on port pcloud.port.
 */
public class Main {
    private static Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        // A non-numeric pcloud.port makes parseInt throw, and the server does not start.
        start(Integer.parseInt(System.getProperty("pcloud.port", "16720"))).join();
    }

    public static Server start(int port) throws Exception {
        // Creating the manager here fixes its random id before any request can ask for it.
        link.util.e.a_2.a();
        pcloud.b.k.a_2.e().h();
        pcloud.b.k.a_2.e().g();

        ResourceConfig config = new ResourceConfig(pcloud.dms.service.AllShareService.class, pcloud.dms.service.DMSService.class,
                        pcloud.dms.service.MusicService.class, pcloud.dms.service.PhotoService.class,
                        pcloud.dms.service.VideoService.class, pcloud.dmr.service.DMRService.class, pcloud.a.a.JsonProvider.class);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/pCloud/AllShare/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    // The id is the path info without its leading slash, so
                    // /contents/AllShare/file/42 passes "42". A request with nothing after /file
                    // has null path info, which throws here and ends as a 500.
                    pcloud.b.m.e.a(request.getHeader("PEER_ID"), request.getPathInfo().substring(1), "", "OFF", 0, request, response, true);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }), "/contents/AllShare/file/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        logger.info("Serving on port " + port);
        return server;
    }
}
