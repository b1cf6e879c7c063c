package com.elmenix.ac130.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an {@code .acm} mesh. All numbers are big-endian, as DataInputStream reads them:
 * <pre>
 * int submeshCount
 * submeshCount times:
 *     int triangleCount
 *     float[triangleCount * 9] positions   (x, y, z per corner)
 *     float[triangleCount * 6] uvs         (u, v per corner)
 *     float[triangleCount * 9] normals     (x, y, z per corner)
 *     int material                         (0 body, 1 wing, 2 decals, 3 cannon, 4 glass)
 * float[6] bounds                          (minX, minY, minZ, maxX, maxY, maxZ)
 * </pre>
 */
public final class MeshDecoder {

    private MeshDecoder() {
    }

    public static MeshData2 decode(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        MeshData2 data = new MeshData2();
        for (int i = 0; i < count; i++) {
            Submesh mesh = new Submesh();
            mesh.triangleCount = in.readInt();
            mesh.positions = readFloats(in, mesh.triangleCount * 9);
            mesh.uvs = readFloats(in, mesh.triangleCount * 6);
            mesh.normals = readFloats(in, mesh.triangleCount * 9);
            mesh.material = in.readInt();
            data.submeshes.add(mesh);
        }
        data.bounds = readFloats(in, 6);
        return data;
    }

    private static float[] readFloats(DataInputStream in, int n) throws IOException {
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = in.readFloat();
        return out;
    }

    public static final class MeshData2 {
        public final List<Submesh> submeshes = new ArrayList<>();
        public float[] bounds;
    }

    public static final class Submesh {
        public float[] positions;
        public float[] uvs;
        public float[] normals;
        public int material;
        public int triangleCount;
    }
}
