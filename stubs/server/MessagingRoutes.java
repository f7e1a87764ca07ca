// Stand-in server paths of one area of the app, with the state they answer from (tests and the start only).
package server;

public class MessagingRoutes {
    public MessagingRoutes(StubServer server) {
    }
}
