package com.dalrarix.wishware;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Puts the device runtime's tools, whose stand-ins are in stubs/, where the app finds them: files/home/bin. */
public final class DeviceTools {
    public static void place(Context context, String... names) throws IOException {
        File bin = new File(context.getFilesDir(), "home/bin");
        Files.createDirectories(bin.toPath());
        for (String name : names) {
            File tool = new File(bin, name);
            Files.copy(Paths.get("stubs", name), tool.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!tool.setExecutable(true)) throw new IOException("cannot make " + tool + " executable");
        }
    }
}
