/*
 * Checks that every mixin class in the mixin package is registered and that each target member it
 * names exists with the expected descriptor. The test reads neoforge.mods.toml and
 * ac130.mixins.json, lists the compiled classes in the package folder, and for each class carrying
 * @Mixin reads both it and every target class through read. read drives ASM visitors that use
 * collect to fill Cls records with annotations, methods and fields. checkMembers then compares the
 * mixin's @Inject, @ModifyVariable, @Invoker, @Accessor, @Shadow and @Final declarations with the
 * target's record.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Issue 8: the mixins are joined (config named in neoforge.mods.toml, each mixin listed, client ones as client) and every member
 * a mixin or accessor names exists in the stand-in with that descriptor. Mixin annotations are CLASS-retained: read as bytes.
 */
class MixinJobTest {
    /**
     * Internal-name form with a trailing slash; it serves as a resource path prefix and, turned
     * into dots without the final separator, as the expected "package" value of the JSON config.
     */
    private static final String PKG = "com/elmenix/ac130/mixin/";

    /**
     * One annotation as read from bytecode: its type descriptor and its top-level element values
     * keyed by element name.
     */
    private record Ann(String desc, Map<String, Object> values) {}

    /**
     * A method or field with its JVM descriptor and the access flags from the class file, plus its
     * annotations.
     */
    private record Member(String name, String desc, int access, List<Ann> anns) {}

    /**
     * All that is read from one class; the lists are mutable and are filled by the visitors in
     * class-file order.
     */
    private record Cls(List<Ann> anns, List<Member> methods, List<Member> fields) {}

    /**
     * Fails the test with the path in the message instead of handing a null stream to the caller.
     */
    private static InputStream resource(String path) {
        InputStream in = MixinJobTest.class.getClassLoader().getResourceAsStream(path);
        assertNotNull(in, path + " not found");
        return in;
    }

    /**
     * The internal name gets ".class" appended to form the resource path. SKIP_CODE means only
     * headers and annotations are parsed. The visible flag is ignored, so CLASS-retained and
     * RUNTIME-retained annotations are both collected.
     */
    private static Cls read(String internalName) {
        Cls cls = new Cls(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        try (InputStream in = resource(internalName + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) { return collect(desc, cls.anns()); }

                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    // The Member is added before its annotations arrive; the returned visitor
                    // appends to the same list, so the record in cls is complete once accept
                    // returns.
                    Member m = new Member(name, desc, access, new ArrayList<>());
                    cls.methods().add(m);
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String d, boolean visible) { return collect(d, m.anns()); }
                    };
                }

                @Override
                public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                    Member f = new Member(name, desc, access, new ArrayList<>());
                    cls.fields().add(f);
                    return new FieldVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String d, boolean visible) { return collect(d, f.anns()); }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return cls;
    }

    /** Top-level values of an annotation; arrays as lists. */
    private static AnnotationVisitor collect(String desc, List<Ann> into) {
        // The Ann is added before ASM delivers any values, and the shared map is filled as the
        // visitor is called.
        Map<String, Object> values = new HashMap<>();
        into.add(new Ann(desc, values));
        // Nested annotations and enum values go to the base visitor, which has no delegate, so
        // they are not recorded.
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) { values.put(name, value); }

            @Override
            public AnnotationVisitor visitArray(String name) {
                // An array element such as method = {"a", "b(F)V"} becomes a List of two Strings,
                // and a class-literal array becomes a List of ASM Type objects.
                List<Object> list = new ArrayList<>();
                values.put(name, list);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String n, Object value) { list.add(value); }
                };
            }
        };
    }

    /**
     * Matches on the simple name at the end of the descriptor, so "Mixin" matches
     * "Lorg/spongepowered/asm/mixin/Mixin;" but not a descriptor ending in "MixinFoo;". The first
     * match wins, and the result is null when nothing matches.
     */
    private static Ann ann(List<Ann> anns, String simpleName) {
        return anns.stream().filter(a -> a.desc().endsWith("/" + simpleName + ";")).findFirst().orElse(null);
    }

    /** Mixin takes the first method of that name when the selector gives no descriptor. */
    private static Member method(Cls target, String selector, String where) {
        // For "render(F)V", paren is 6, so the name is "render" and the descriptor must equal
        // "(F)V" exactly, return type included. For a bare "render", the first overload in
        // class-file order is taken.
        int paren = selector.indexOf('(');
        String name = paren < 0 ? selector : selector.substring(0, paren);
        Member m = target.methods().stream().filter(t -> t.name().equals(name) && (paren < 0 || t.desc().equals(selector.substring(paren))))
                .findFirst().orElse(null);
        assertNotNull(m, where + ": no target method " + selector);
        return m;
    }

    /**
     * The unchecked cast relies on collect storing array elements as List<Object> holding Strings.
     */
    @SuppressWarnings("unchecked")
    private static List<String> names(Ann a) { return (List<String>) a.values().get("method"); }

    @Test
    void everyMixinIsJoinedAndEveryMemberItNamesExistsWithItsDescriptor() throws Exception {
        // First step: mods.toml must have a [[mixins]] entry whose config key names
        // ac130.mixins.json.
        try (var reader = new InputStreamReader(resource("META-INF/neoforge.mods.toml"), StandardCharsets.UTF_8)) {
            // An array of tables parses to a list of Config objects, one per [[mixins]] block.
            List<Config> mixinConfigs = TomlFormat.instance().createParser().parse(reader).get("mixins");
            assertTrue(mixinConfigs.stream().anyMatch(c -> "ac130.mixins.json".equals(c.get("config"))));
        }
        JsonObject json;
        try (var reader = new InputStreamReader(resource("ac130.mixins.json"), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // "com/elmenix/ac130/mixin/" becomes "com.elmenix.ac130.mixin." and then loses its last
        // character, giving "com.elmenix.ac130.mixin".
        assertEquals(PKG.replace('/', '.').substring(0, PKG.length() - 1), json.get("package").getAsString());
        // Sorted sets make the final comparison order-free and keep the names sorted in a failure
        // message.
        Set<String> common = new TreeSet<>(), client = new TreeSet<>();
        json.getAsJsonArray("mixins").forEach(e -> common.add(e.getAsString()));
        json.getAsJsonArray("client").forEach(e -> client.add(e.getAsString()));

        Set<String> found = new TreeSet<>();
        // The package URL is turned into a File, so this step needs the compiled classes in a
        // directory rather than inside a jar.
        File dir = new File(MixinJobTest.class.getClassLoader().getResource(PKG).toURI());
        for (String file : dir.list()) {
            // Files that are not classes, and nested or anonymous classes ("$" in the name), are
            // skipped.
            if (!file.endsWith(".class") || file.contains("$")) continue;
            String simple = file.substring(0, file.length() - ".class".length());
            Cls mixin = read(PKG + simple);
            Ann at = ann(mixin.anns(), "Mixin");
            // Classes without @Mixin are neither checked nor expected in the lists.
            if (at == null) continue;
            found.add(simple);
            // The class literals in @Mixin's value element arrive as ASM Type objects; a mixin
            // with several targets is checked once per target.
            for (Object t : (List<?>) at.values().get("value")) {
                String target = ((Type) t).getInternalName();
                // A mixin must be in the client list exactly when its target lies under
                // net/minecraft/client/. With several targets, every one must agree with the list.
                assertEquals(target.startsWith("net/minecraft/client/"), client.contains(simple), simple + " in the wrong side list");
                checkMembers(simple, mixin, read(target));
            }
        }
        Set<String> listed = new TreeSet<>(common);
        listed.addAll(client);
        // Every found mixin must be listed, and every listed name must be a compiled class with
        // @Mixin. A name in both lists counts once in the union.
        assertEquals(found, listed);
    }

    private static void checkMembers(String mixinName, Cls mixin, Cls target) {
        for (Member h : mixin.methods()) {
            String where = mixinName + "." + h.name();
            // For an injector, these are the target's arguments followed by a callback object and
            // possibly captured locals.
            Type[] args = Type.getArgumentTypes(h.desc());
            Ann inject = ann(h.anns(), "Inject");
            if (inject != null) {
                // cb becomes the index of the first argument from the callback package; a handler
                // (FZLCallbackInfo;)V gives cb = 2.
                int cb = 0;
                while (cb < args.length && !args[cb].getInternalName().startsWith("org/spongepowered/asm/mixin/injection/callback/")) cb++;
                assertTrue(cb < args.length, where + ": no CallbackInfo");
                boolean returns = args[cb].getInternalName().endsWith("CallbackInfoReturnable");
                for (String selector : names(inject)) {
                    Member m = method(target, selector, where);
                    Type[] targetArgs = Type.getArgumentTypes(m.desc());
                    // When cb is 0 the handler takes no target arguments and none are compared.
                    // Otherwise the prefix must equal the target's whole argument list: a target
                    // (FZ)V needs F and Z before the callback.
                    assertTrue(cb == 0 || Arrays.equals(Arrays.copyOf(args, cb), targetArgs), where + ": arguments differ from " + m.desc());
                    // CallbackInfoReturnable is required exactly when the target returns a value,
                    // and plain CallbackInfo exactly when it returns void.
                    assertEquals(returns, Type.getReturnType(m.desc()) != Type.VOID_TYPE, where + ": callback type vs " + m.desc());
                }
            }
            Ann modify = ann(h.anns(), "ModifyVariable");
            if (modify != null) {
                // The handler's return type is taken as the variable's type.
                Type variable = Type.getReturnType(h.desc());
                // The handler must have the shape (T)T, taking and returning only the variable.
                assertEquals(List.of(variable), List.of(args), where + ": must take and return the variable");
                // argsOnly must be explicitly true; when it is absent, get returns null and the
                // assertion fails.
                assertEquals(Boolean.TRUE, modify.values().get("argsOnly"), where);
                // An omitted ordinal is not stored in the class file, so it defaults to 0 here.
                int ordinal = (Integer) modify.values().getOrDefault("ordinal", 0);
                for (String selector : names(modify)) {
                    // Counts the target arguments of the variable's type. For a float variable
                    // with ordinal 1 on (FFI)V, n = 2 > 1 passes.
                    long n = Arrays.stream(Type.getArgumentTypes(method(target, selector, where).desc())).filter(variable::equals).count();
                    assertTrue(n > ordinal, where + ": no argument " + ordinal + " of type " + variable);
                }
            }
            Ann invoker = ann(h.anns(), "Invoker");
            if (invoker != null) {
                // The target name comes from value, and the invoker's full descriptor must equal
                // the target method's.
                String name = (String) invoker.values().get("value");
                assertTrue(target.methods().stream().anyMatch(m -> m.name().equals(name) && m.desc().equals(h.desc())),
                        where + ": no target method " + name + h.desc());
            }
            Ann accessor = ann(h.anns(), "Accessor");
            if (accessor != null) {
                String name = (String) accessor.values().get("value");
                // The getter's return type gives the field descriptor to look for.
                String type = Type.getReturnType(h.desc()).getDescriptor();
                assertTrue(target.fields().stream().anyMatch(f -> f.name().equals(name) && f.desc().equals(type)),
                        where + ": no target field " + name + " " + type);
            }
            // A shadowed method is matched on the mixin method's own name and descriptor.
            if (ann(h.anns(), "Shadow") != null)
                assertTrue(target.methods().stream().anyMatch(m -> m.name().equals(h.name()) && m.desc().equals(h.desc())),
                        where + ": no shadowed method");
        }
        for (Member f : mixin.fields()) {
            // Only @Shadow fields are checked; the mixin's other fields belong to the mixin
            // itself.
            if (ann(f.anns(), "Shadow") == null) continue;
            Member t = target.fields().stream().filter(g -> g.name().equals(f.name()) && g.desc().equals(f.desc())).findFirst().orElse(null);
            assertNotNull(t, mixinName + ": no shadowed field " + f.name() + " " + f.desc());
            // @Final on a shadow requires the ACC_FINAL flag on the target field.
            if (ann(f.anns(), "Final") != null) assertFalse((t.access() & Opcodes.ACC_FINAL) == 0, mixinName + "." + f.name() + " not final");
        }
    }
}
