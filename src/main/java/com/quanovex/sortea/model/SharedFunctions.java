/*
 * Static helpers shared by the views: file and folder pickers, warning and information dialogs,
 * and a file copy. It also builds a timestamp string, writes internet-shortcut files, repeats
 * newlines, derives a registration code from an email address, and runs java.awt.Desktop calls off
 * the JavaFX thread. The dialog helpers must run on the JavaFX thread, and the shortcut writer and
 * the Desktop runner reach them through Platform.runLater.
 */
package com.quanovex.sortea.model;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SharedFunctions {
    /**
     * Nothing in this class assigns it, so it stays null until code elsewhere sets it.
     */
    public static Settings settings;
    private static String newline = "\n";


    /**
     * The button only supplies the owner window, so it must already be in a scene with a window. A
     * cancelled dialog returns the empty string, not null.
     */
    public static String browseForFolder(Button button) {
        String choosedPath = "";
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Save to");

        File selectedFile = dirChooser.showDialog(button.getScene().getWindow());
        if (selectedFile != null) {
            choosedPath = selectedFile.getAbsolutePath();
        }
        System.out.println(choosedPath);
        return choosedPath;
    }

    public static String browseForFile(Window owner) {
        String choosedPath = "";
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All Files", "*.*"));
        
        // Same contract as browseForFolder: the empty string on cancel, the absolute path
        // otherwise.
        File selectedFile = fileChooser.showOpenDialog(owner);
        if (selectedFile != null) {
            choosedPath = selectedFile.getAbsolutePath();
        }
        return choosedPath;
    }

    public static void alertMe(String msg) {
        Alert alert = new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK);
        // show does not wait for the user, so the caller continues at once; alertInfo behaves the
        // same way.
        alert.show();
    }

    public static void alertInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
        alert.show();
    }

    public static void copyFileUsingChannel(File source, File dest) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = new FileOutputStream(dest).getChannel();
            // A single transferFrom call copies sourceChannel.size() bytes from position 0; the
            // destination file is created or truncated when its stream opens.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    public static String getTimestamp(){
        // The pattern puts the year first and pads every field, so these strings sort in time
        // order as plain text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        return sdf.format(timestamp);
    }

    public static void createURLfile(String fileNamePath, String url) {

        // Create the URL file
        PrintWriter fw = null;
        try {
            fw = new PrintWriter(fileNamePath);
            BufferedWriter bw = new BufferedWriter(fw);
            // The file gets the two-line [InternetShortcut] layout, followed by a URL= line that
            // carries the address.
            bw.write("[InternetShortcut]");
            bw.newLine();
            bw.write("URL=" + url);
            bw.close();
            fw.close();
        } catch (IOException e) {
            // Write errors, including a path that cannot be opened, are shown in a warning dialog
            // queued on the JavaFX thread instead of being thrown.
            Platform.runLater(() -> alertMe(e.toString()));
            if (fw != null) {
                fw.close();
            }
        }
    }

    public static String getNewLines(Integer n){
        String result = "";
        // For n = 3 the result is three newline characters; zero or a negative n gives the empty
        // string, and a null n throws on unboxing.
        for (int i=0; i<n;i++){
            result += newline;
        }
        return result;
    }

    public static String getRegistrationCode(String pEmail){
        Integer finalCode = 0;
        // Spaces are removed and letters lowered first, so "A b@x" and "ab@x" yield the same code.
        // Each code point is weighted by three times its 1-based position: for "ab" that is 97*3 +
        // 98*6 = 879.
        String email = pEmail.replace(" ","").toLowerCase();
        for (int i=0; i< email.length(); i++){
            char c = email.charAt(i);
            finalCode += Character.codePointAt(email,i) * ((i+1) * 3) ;
        }
        return finalCode.toString();
    }    

    /**
     * Runs a java.awt.Desktop call (open a file, browse a web page) on a thread of its own. On
     * Linux, a Desktop call made on the JavaFX thread waits for ever for the GTK loop that this
     * very thread runs, and every window freezes.
     */
    public static void onDesktop(DesktopCall call) throws IOException {
        // This is the only failure the caller sees. The method returns as soon as the thread
        // starts, so errors from the call itself arrive later as a dialog.
        if (!Desktop.isDesktopSupported()) {
            throw new IOException("There is no desktop to open files with.");
        }
        Thread thread = new Thread(() -> {
            try {
                call.run(Desktop.getDesktop());
            } catch (IOException e) {
                // E.g. no application opens the file: the error is shown on the JavaFX thread.
                System.out.println(e);
                Platform.runLater(() -> alertMe(e.toString()));
            }
        });
        // A daemon thread does not keep the JVM running if the call is still pending when the
        // application exits.
        thread.setDaemon(true);
        thread.start();
    }

    public interface DesktopCall {
        void run(Desktop desktop) throws IOException;
    }

}
