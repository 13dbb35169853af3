package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanovex.sortea.model.LessonsMaterials;
import com.quanovex.sortea.model.QryMaterials;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class SelectMaterialTest extends SorteaTestBase {

    @Override
    protected void beforeStart() throws Exception {
        seedLessons();
    }

    @Test
    void materialsAreSearchedAndLinkedOnceToTheLesson() throws Exception {
        selectLesson("Anna", "2026-11-03");
        clickOn("#cmdMainAddMaterials");
        waitFor(() -> lookup("#tvMaterials").tryQuery().isPresent());
        TableView<QryMaterials> list = table("#tvMaterials");
        assertEquals(3, list.getItems().size());
        clickOn("#txSearch").write("B1");
        clickOn("#cmdSearch");
        assertEquals(List.of("Irregular verbs"), list.getItems().stream().map(QryMaterials::getDescription).collect(Collectors.toList()));
        doubleClickOn("#txSearch").write("WEATHER");
        clickOn("#cmdSearch");
        assertEquals("Weather words|Worksheets|A2", list.getItems().get(0).getDescription() + "|" + list.getItems().get(0).getName() + "|" + list.getItems().get(0).getLevel());

        clickOn(list.getItems().get(0).getButton());
        clickOn(list.getItems().get(0).getButton());
        answerDialog("Material is already added.", "OK");
        assertEquals("1", queryOne("select count(*) from tbllessons_materials where lesson_id = 1 and material_id = 3"));

        clickOn("#cmdCloseWindow");
        assertTrue(lookup("#tvMaterials").tryQuery().isEmpty());
        assertEquals(List.of("Weather words"), this.<LessonsMaterials>table("#tvMainMaterials").getItems().stream()
                .map(LessonsMaterials::getMaterialDescription).collect(Collectors.toList()));
    }
}
