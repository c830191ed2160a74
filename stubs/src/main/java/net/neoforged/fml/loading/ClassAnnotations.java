// Stand-in for NeoForge: reads the annotations of a class file (both retentions) for the launcher's mod scan.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** A class file's name and the annotations on it and its methods; only ASM's core visitor API is used. */
record ClassAnnotations(String name, List<Ann> annotations, List<MethodAnns> methods) {
    /** One annotation: values are String/boxed primitives, org.objectweb.asm.Type, String[]{enumDesc, name}, List, or Ann. */
    record Ann(String desc, Map<String, Object> values) {
        Object get(String key, Object def) { return values.getOrDefault(key, def); }
    }

    record MethodAnns(String name, String desc, List<Ann> annotations) {}

    static ClassAnnotations read(byte[] bytes) {
        List<Ann> anns = new ArrayList<>();
        List<MethodAnns> methods = new ArrayList<>();
        String[] name = new String[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String n, String sig, String sup, String[] itf) { name[0] = n.replace('/', '.'); }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) { return collect(desc, anns::add); }

            // Annotations on fields are not collected: a class's visitField is left to the default
            // here, while FML's own scan also records annotations found on fields.
            @Override
            public MethodVisitor visitMethod(int access, String n, String desc, String sig, String[] ex) {
                List<Ann> ma = new ArrayList<>();
                methods.add(new MethodAnns(n, desc, ma));
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String d, boolean visible) { return collect(d, ma::add); }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return new ClassAnnotations(name[0], anns, methods);
    }

    /** The int constants of a class file whose names start with prefix (read without loading the class). */
    static Map<String, Integer> intConstants(byte[] bytes, String prefix) {
        Map<String, Integer> out = new LinkedHashMap<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public org.objectweb.asm.FieldVisitor visitField(int access, String n, String desc, String sig, Object value) {
                if (n.startsWith(prefix) && value instanceof Integer i) out.put(n, i);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return out;
    }

    private static AnnotationVisitor collect(String desc, java.util.function.Consumer<Ann> done) {
        Map<String, Object> values = new LinkedHashMap<>();
        return new Values(v -> values.put(v.getKey(), v.getValue()), () -> done.accept(new Ann(desc, values)));
    }

    /** Collects name/value pairs (arrays collect unnamed values into a list). */
    private static final class Values extends AnnotationVisitor {
        private final java.util.function.Consumer<Map.Entry<String, Object>> sink;
        private final Runnable end;

        Values(java.util.function.Consumer<Map.Entry<String, Object>> sink, Runnable end) {
            super(Opcodes.ASM9);
            this.sink = sink;
            this.end = end;
        }

        private void put(String name, Object v) { sink.accept(new java.util.AbstractMap.SimpleEntry<>(name, v)); }

        @Override public void visit(String name, Object value) { put(name, value); }

        @Override public void visitEnum(String name, String desc, String value) { put(name, new String[]{desc, value}); }

        @Override
        public AnnotationVisitor visitAnnotation(String name, String desc) {
            return collect(desc, a -> put(name, a));
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            List<Object> list = new ArrayList<>();
            put(name, list);
            return new Values(e -> list.add(e.getValue()), () -> { });
        }

        @Override public void visitEnd() { end.run(); }
    }
}
