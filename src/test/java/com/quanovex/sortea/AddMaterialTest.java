/*
 * UI tests of the add-material window, run through SorteaTestBase helpers. Each test fills the
 * form and clicks, then checks tables and settings directly by SQL. The tests cover files copied
 * into a chosen shared folder, URL materials, and the mandatory-field messages in the order the
 * form checks them. They also cover the registration prompt when a material is saved from a lesson
 * that already has eight, and a path that can't be copied.
 */
package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;

import com.quanovex.sortea.model.SharedFunctions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.testfx.matcher.control.LabeledMatchers;

class AddMaterialTest extends SorteaTestBase {

    @Override
    protected void beforeStart() throws Exception {
        // The material type is seeded before the application starts, so the type combo lists it.
        // Copied files land in a subfolder named after it.
        sql("insert into tblmaterials_type (name) values ('Songs')");
    }

    @Test
    void filesAreCopiedIntoTheSharedFolderAndUrlsStoredAsTyped() throws Exception {
        Path song = Files.writeString(tmp.resolve("rain.mp3"), "la la");
        Path sheet = Files.writeString(tmp.resolve("words.txt"), "rain, cloud");
        Path share = Files.createDirectory(tmp.resolve("share"));
        openAddWindow();
        // The folder chooser answers with the share directory. The returned static mock is closed
        // in finally, so a failing step does not leave SharedFunctions mocked for later tests.
        MockedStatic<SharedFunctions> chooser = answerChoosers(share.toString(), "");
        try {
            // Two newline-separated paths in one save make two materials. Counting rows: two here,
            // one from the second save and one URL later give the four checked at the end.
            fill(song + "\n" + sheet, "Rain");
            clickOn("#rbShare");
            clickOn("#cmdSave");
            fill(song.toString(), "Rain again");
            clickOn("#rbShare");
            clickOn("#cmdSave");
            // The folder is asked for only once over two saves, so the first choice is kept as
            // folderpath in tblsettings and reused.
            interact(() -> chooser.verify(() -> SharedFunctions.browseForFolder(any(Button.class)), times(1)));
        } finally {
            interact(chooser::close);
        }
        File[] copies = share.resolve("Sortea").resolve("Songs").toFile().listFiles();
        // Three copies: rain.mp3 twice plus words.txt. The same source name saved twice still
        // gives two distinct files, each ending in _rain.mp3.
        assertEquals(3, copies.length);
        assertEquals(share.resolve("Sortea").toString(), queryOne("select folderpath from tblsettings"));
        // A share save records filesystem 1, and the URL save below records 2.
        assertEquals("1", queryOne("select filesystem from tblsettings"));
        String path = queryOne("select path from tblmaterials where description = 'Rain again'");
        assertTrue(path.startsWith("share:" + share.resolve("Sortea").resolve("Songs") + File.separator));
        assertTrue(path.endsWith("_rain.mp3"));
        // substring(6) drops the six-character "share:" prefix to reach the copied file, whose
        // content must match the source.
        assertEquals("la la", Files.readString(Path.of(path.substring(6))));

        fill("https://example.com/rain", "Rain video");
        // Typing a URL selects the URL option without any click.
        assertTrue(lookup("#rbURL").queryAs(RadioButton.class).isSelected());
        clickOn("#cmdSave");
        // The stored path is the typed URL with a url: prefix.
        assertEquals("url:https://example.com/rain|2", queryOne("select path||'|'||level from tblmaterials where description = 'Rain video'"));
        assertEquals("2", queryOne("select filesystem from tblsettings"));
        assertEquals("4", queryOne("select count(*) from tblmaterials"));
    }

    @Test
    void incompleteFormsAreRefusedWithTheirMessage() throws Exception {
        openAddWindow();
        // Each save reports only the first missing field. Filling fields one at a time walks the
        // order path, type, description, level, and no row is stored.
        clickOn("#cmdSave");
        answerDialog("Path is mandatory.", "OK");
        clickOn("#txPath").write("https://example.com/rain");
        clickOn("#cmdSave");
        answerDialog("Material type is mandatory.", "OK");
        choose(lookup("#cbMaterialType").query(), "Songs");
        clickOn("#cmdSave");
        answerDialog("Description is mandatory.", "OK");
        clickOn("#txDescription").write("Rain");
        clickOn("#cmdSave");
        answerDialog("Level is mandatory.", "OK");
        assertEquals("0", queryOne("select count(*) from tblmaterials"));
    }

    @Test
    void aNinthMaterialSavedFromALessonNeedsRegistration() throws Exception {
        // One customer and one lesson give the window a lesson to add to. The eight materials fill
        // the count before the ninth save.
        sql("insert into tblcustomers (name, lesson_length, rate, rate_minutes) values ('Anna', 60, 20, 60)");
        sql("insert into tbllessons (customer_id, lesson_date, lesson_length, rate, rate_minutes) values (1, '2026-12-01', 60, 20, 60)");
        for (int i = 1; i <= 8; i++) {
            sql("insert into tblmaterials (mat_type_id, level, description, path) values (1, 1, 'Sheet " + i + "', 'url:https://example.com/" + i + "')");
        }
        // restart makes the application load the rows inserted straight into the database.
        restart();
        selectLesson("Anna", "2026-12-01");
        clickOn("#cmdMainAddMaterials");
        clickOn(lookup(".tab-label").match(LabeledMatchers.hasText("Add")).queryLabeled());
        fill("https://example.com/9", "Sheet 9");
        clickOn("#cmdSave");
        // Cancelling the registration prompt leaves the material unsaved, so the count stays at
        // eight.
        answerDialog("Software is not registered.", "Cancel");
        assertEquals("8", queryOne("select count(*) from tblmaterials"));
    }

    @Test
    void anUnsetFilesystemOpensOnDriveAndAPathThatCannotBeCopiedIsNotStored() throws Exception {
        // A null filesystem setting makes the window open with Drive selected.
        sql("update tblsettings set filesystem = null");
        Path folder = Files.createDirectory(tmp.resolve("songs"));
        Path share = Files.createDirectory(tmp.resolve("share"));
        openAddWindow();
        assertTrue(lookup("#rbDrive").queryAs(RadioButton.class).isSelected());
        MockedStatic<SharedFunctions> chooser = answerChoosers(share.toString(), "");
        try {
            // The path is a directory, so the copy fails with FileNotFoundException. The error is
            // shown and no row is written.
            fill(folder.toString(), "Lost");
            clickOn("#rbShare");
            clickOn("#cmdSave");
            answerDialog("FileNotFoundException", "OK");
        } finally {
            interact(chooser::close);
        }
        assertEquals("0", queryOne("select count(*) from tblmaterials"));
    }
}
