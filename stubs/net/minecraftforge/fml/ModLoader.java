// Stand-in for Forge 1.20.1 (host): loads one mod the way FML does: construct, auto-subscribe, fire registration.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/**
 * One call does the whole load: it builds the mod bus, constructs the mod and registers its
 * subscriber classes. It then posts the registration and attribute events, and on the client the
 * renderer event. Forge spreads this work over staged lifecycle steps and also posts setup events
 * that this loader never sends.
 */
public final class ModLoader {
    private static final String CLIENT_RENDERERS_EVENT = "net.minecraftforge.client.event.EntityRenderersEvent$RegisterRenderers";

    private ModLoader() {
    }

    /** Returns the constructed mod instance. */
    public static Object loadMod(Class<?> modClass, Dist dist) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        }
        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        Object instance;
        try {
            instance = modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + mod.value(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + mod.value(), e);
        }
        for (Class<?> type : findClasses(modClass)) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(mod.value()))
                    && Arrays.asList(subscriber.value()).contains(dist)) {
                subscriber.bus().bus().get().register(type);
            }
        }
        // A single RegisterEvent is posted here, whereas Forge posts one for each registry.
        modBus.post(new RegisterEvent());
        ForgeHooks.modifyAttributes(modBus);
        if (dist == Dist.CLIENT) {
            // Client classes are loaded on the client dist only.
            try {
                modBus.post((Event) Class.forName(CLIENT_RENDERERS_EVENT).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Client renderer registration failed", e);
            }
        }
        return instance;
    }

    /** Classes of the mod class's package and below, from its directory or jar, loaded without initializing. */
    private static List<Class<?>> findClasses(Class<?> modClass) {
        // Subscriber classes outside the mod class's package tree are never found, whereas Forge
        // scans the whole mod file for the annotation.
        String packagePath = modClass.getPackageName().replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(packagePath);
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith(packagePath + "/") && n.endsWith(".class"))
                            .forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            if (className.endsWith("package-info") || className.endsWith("module-info")) {
                continue;
            }
            try {
                classes.add(Class.forName(className, false, modClass.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return classes;
    }
}
