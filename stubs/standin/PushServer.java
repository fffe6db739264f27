/*
 * Stand-in for the push server: a Dubbo provider of PushService (the real one forwards to Huanxin).
 * pushString issues a new token for a well-formed getHuanxinToken request; pushAsyncString prints
 * and keeps each push whose token it issued, and refuses the rest.
 */
package standin;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hxcore.rpcservice.PushService;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer implements PushService {

    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 20881);
    }

    public static PushServer start(int port) {
        PushServer pushServer = new PushServer();
        ServiceConfig<PushService> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("push-server-stand-in"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(PushService.class);
        service.setRef(pushServer);
        service.export();
        System.out.println("push stand-in on 127.0.0.1:" + port);
        return pushServer;
    }

    @Override
    public String pushString(String param) {
        JSONObject request = JSON.isValidObject(param) ? JSON.parseObject(param) : new JSONObject();
        if (!"huanxin".equals(request.getString("option")) || !"getHuanxinToken".equals(request.getString("type"))
                || isBlank(request.getString("appid")) || isBlank(request.getString("secret"))) {
            System.out.println("push stand-in: no token for " + param);
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        System.out.println("push stand-in: token issued to " + request.getString("appid"));
        return token;
    }

    @Override
    public void pushAsyncString(String param) {
        JSONObject push = JSON.isValidObject(param) ? JSON.parseObject(param) : new JSONObject();
        if (!tokens.contains(push.getString("token"))) {
            System.out.println("push stand-in: refused " + param);
            return;
        }
        pushes.add(push);
        System.out.println("push stand-in: push " + param);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
