/*
 * Stand-in host: starts the tray-agent stand-in (port pcloud.agentPort, default 16730), then the
 * program itself (pcloud.Main), as the real host would.
 */
package standin;

public class Host {
    public static void main(String[] args) throws Exception {
        TrayAgent.start(Integer.parseInt(System.getProperty("pcloud.agentPort", "16730")));
        pcloud.Main.main(args);
    }
}
