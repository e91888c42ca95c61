// Stand-in for a service's biometric-login interfaces, which can't be had: the URLs that the
// type-18 XML names (interface 01: set biometric login up for a user of the service, 03: turn it
// off again). It keeps the users' biometric use settings (login id -> user) for the run and
// answers in the one-line form that the XML's conditions read: RESULT=OK&LOGINID=... or
// RESULT=NG&CODE=E01 (wrong user or password), E02 (user stopped), E03 (login id or one-time
// password wrong).
package stubs.ras;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RasBio {

    private final RasServer server;
    /** login id -> "service id.user id", for the users who set biometric login up */
    final Map<String, String> settings = new ConcurrentHashMap<>();

    RasBio(RasServer server) {
        this.server = server;
    }

    /** /bio/setting (interface 01): serviceid, userid, password */
    String setting(Map<String, String> q) {
        String sid = q.get("serviceid");
        String uid = q.get("userid");
        String password = server.user(sid, uid, "password");
        if (password == null || !password.equals(q.get("password"))) {
            return "RESULT=NG&CODE=E01";
        }
        if (Boolean.parseBoolean(server.user(sid, uid, "stopped"))) {
            return "RESULT=NG&CODE=E02";
        }
        String loginId = String.format("%012d", (RasToken.RANDOM.nextLong() >>> 1) % 1000000000000L);
        settings.put(loginId, sid + "." + uid);
        return "RESULT=OK&LOGINID=" + loginId;
    }

    /** /bio/change (interface 03): loginid, otp (the passcode of one of the user's live tokens) */
    String change(Map<String, String> q) {
        String user = settings.get(String.valueOf(q.get("loginid")));
        long now = System.currentTimeMillis();
        for (RasToken token : server.tokens.values()) {
            if (user != null && user.equals(token.serviceId + "." + token.userId) && !token.replaced
                    && token.match(q.get("otp"), true, now, RasServer.WINDOW) != null) {
                settings.remove(q.get("loginid"));
                return "RESULT=OK";
            }
        }
        return "RESULT=NG&CODE=E03";
    }
}
