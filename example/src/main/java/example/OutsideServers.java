package example;

import org.springframework.context.support.GenericApplicationContext;
import standin.otrs.OtrsServer;
import standin.remote.RemoteSystemServer;

/**
 * Starts the outside-server replacements beside Jira: the remote system of 005_sol's accounts
 * ({@link RemoteSystemServer}, port {@code -Dremote.port}, default 2991) and OTRS's GenericTicketConnector
 * ({@link OtrsServer}, port {@code -Dotrs.port}, default 2992); port 0 picks a free one. Both are host beans,
 * so tests reach them with {@code host.getComponent(RemoteSystemServer.class)}. They stop with the host.
 */
public class OutsideServers implements HostPart {

    private RemoteSystemServer remote;
    private OtrsServer otrs;

    @Override
    public void configure(Main host, GenericApplicationContext hostContext) throws Exception {
        remote = new RemoteSystemServer();
        otrs = new OtrsServer();
        remote.start(Integer.getInteger("remote.port", RemoteSystemServer.DEFAULT_PORT));
        otrs.start(Integer.getInteger("otrs.port", OtrsServer.DEFAULT_PORT));
        hostContext.registerBean(RemoteSystemServer.class, () -> remote);
        hostContext.registerBean(OtrsServer.class, () -> otrs);
    }

    @Override
    public void stopping(Main host) {
        if (remote != null) {
            remote.stop();
        }
        if (otrs != null) {
            otrs.stop();
        }
    }
}
