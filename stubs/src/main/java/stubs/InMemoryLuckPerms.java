// Stand-in for the LuckPerms plug-in: users' prefix and suffix nodes in memory, answered through
// java.lang.reflect.Proxy for just the API methods that pClanSystem and the console server call.
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.platform.PlayerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class InMemoryLuckPerms {

    /** LuckPerms's own thread, where the callbacks of its futures run. */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LuckPerms");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    private final UserManager userManager = proxy(UserManager.class, (self, method, args) -> switch (method.getName()) {
        case "loadUser" -> completed(user((UUID) args[0]));
        // Creates the user on demand, so it never gives null, whereas LuckPerms answers null for a
        // user that is not loaded.
        case "getUser" -> user((UUID) args[0]);
        // Stores nothing: users live only in this object's map and are gone when the server stops,
        // unlike LuckPerms, which writes them to its storage.
        case "saveUser" -> completed(null);
        default -> unsupported(method);
    });

    private final PlayerAdapter<?> playerAdapter = proxy(PlayerAdapter.class, (self, method, args) ->
            method.getName().equals("getUser") ? user(((Player) args[0]).getUniqueId()) : unsupported(method));

    private final NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (self, method, args) -> switch (method.getName()) {
        case "forPrefix" -> builder(PrefixNode.Builder.class, PrefixNode.class, "prefix");
        case "forSuffix" -> builder(SuffixNode.Builder.class, SuffixNode.class, "suffix");
        default -> unsupported(method);
    });

    private final LuckPerms api = proxy(LuckPerms.class, (self, method, args) -> switch (method.getName()) {
        case "getUserManager" -> userManager;
        case "getPlayerAdapter" -> playerAdapter;
        case "getNodeBuilderRegistry" -> builders;
        default -> unsupported(method);
    });

    /** Offers a new, empty LuckPerms as the LuckPerms plug-in does when it enables. */
    public static LuckPerms register() throws ReflectiveOperationException {
        LuckPerms api = new InMemoryLuckPerms().api;
        Bukkit.getServicesManager().register(LuckPerms.class, api);
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
        return api;
    }

    /** Waits until the async callbacks handed to LuckPerms so far have run. */
    public static void awaitAsync() {
        CompletableFuture.runAsync(() -> { }, ASYNC).join();
    }

    private static <T> CompletableFuture<T> completed(T value) {
        CompletableFuture<T> future = new CompletableFuture<>() {
            @Override
            public Executor defaultExecutor() {
                return ASYNC;
            }
        };
        future.complete(value);
        return future;
    }

    @SuppressWarnings("unchecked")
    private User user(UUID uuid) {
        return users.computeIfAbsent(uuid, id -> {
            List<Node> nodes = new CopyOnWriteArrayList<>();
            NodeMap data = proxy(NodeMap.class, (self, method, args) -> switch (method.getName()) {
                // A node the user already has is added again and still answers SUCCESS, where
                // LuckPerms refuses it with FAIL_ALREADY_HAS.
                case "add" -> nodes.add((Node) args[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL;
                case "clear" -> nodes.removeIf((Predicate<Node>) args[0]);
                case "toCollection" -> List.copyOf(nodes);
                default -> unsupported(method);
            });
            return proxy(User.class, (self, method, args) -> method.getName().equals("data") ? data : unsupported(method));
        });
    }

    /** A prefix or suffix builder; its node keeps text and priority, printed as "prefix.10.text". */
    private static <B> B builder(Class<B> builderType, Class<?> nodeType, String kind) {
        String[] text = {""};
        int[] priority = {0};
        return proxy(builderType, (self, method, args) -> {
            switch (method.getName()) {
                case "prefix", "suffix" -> text[0] = (String) args[0];
                case "priority" -> priority[0] = (int) args[0];
                case "build" -> {
                    String key = kind + "." + priority[0] + "." + text[0];
                    int nodePriority = priority[0];
                    // These nodes answer only getPriority and toString; any other Node method,
                    // equals and hashCode included, throws, though LuckPerms's nodes support them.
                    return proxy(nodeType, (node, nodeMethod, nodeArgs) -> switch (nodeMethod.getName()) {
                        case "getPriority" -> nodePriority;
                        case "toString" -> key;
                        default -> unsupported(nodeMethod);
                    });
                }
                default -> unsupported(method);
            }
            return self;
        });
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException("not in the LuckPerms stand-in: " + method.getName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
