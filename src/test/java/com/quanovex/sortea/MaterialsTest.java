package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanovex.sortea.model.Materials;
import com.quanovex.sortea.model.MaterialsType;

import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class MaterialsTest extends SorteaTestBase {

    @Override
    protected void beforeStart() throws Exception {
        sql("insert into tblmaterials_type (name) values ('Songs'), ('Worksheets'), ('Videos')");
        sql("insert into tblmaterials (mat_type_id, level, description, path) values "
                + "(1, 1, 'Rain song', 'share:/no/such/file.mp3'), (1, 1, 'Verbs', 'url:https://example.com/verbs')");
        sql("insert into tblcustomers (name, lesson_length, rate, rate_minutes) values ('Anna', 60, 20, 60)");
        sql("insert into tbllessons (customer_id, lesson_date, lesson_length, rate, rate_minutes) values (1, '2026-12-01', 60, 20, 60)");
        sql("insert into tbllessons_materials (material_id, lesson_id) values (1, 1)");
    }

    @Test
    void materialTypesAreAddedEditedAndDeletedOnlyWhenUnused() throws Exception {
        openTab("Material types");
        TableView<MaterialsType> types = table("#tvSetMaterialsType");
        editCell("#tvSetMaterialsType", 0, 0, "Games");
        clickOn(types.getItems().get(0).getButton());
        assertEquals("4", queryOne("select id from tblmaterials_type where name = 'Games'"));

        // rows: entry, Games, Songs, Videos, Worksheets
        editCell("#tvSetMaterialsType", 1, 2, "/srv/games");
        editCell("#tvSetMaterialsType", 1, 1, "abc123");
        assertEquals("abc123|/srv/games", queryOne("select folderid||'|'||folderpath from tblmaterials_type where id = 4"));

        clickOn(types.getItems().get(2).getButton());
        answerDialog("Delete \"Songs\"?", "OK");
        answerDialog("Material type can't be deleted because it's used in Materials.", "OK");
        clickOn(types.getItems().get(3).getButton());
        answerDialog("Delete \"Videos\"?", "OK");
        assertEquals("Games,Songs,Worksheets", queryOne("select listagg(name, ',') within group (order by name) from tblmaterials_type"));
    }

    @Test
    void materialRowsWriteTheirChangesAndDeleteOnlyWhenUnused() throws Exception {
        openTab("Materials");
        TableView<Materials> materials = table("#tvSetMaterials");
        choose(materials.getItems().get(2).getChbType(), "Worksheets");
        choose(materials.getItems().get(2).getChbLevel(), "B1");
        editCell("#tvSetMaterials", 2, 1, "Irregular verbs");
        assertEquals("2|3|Irregular verbs", queryOne("select mat_type_id||'|'||level||'|'||description from tblmaterials where id = 2"));

        clickOn(materials.getItems().get(1).getOpenButton());
        answerDialog("File does not exist.", "OK");

        clickOn(materials.getItems().get(1).getButton());
        answerDialog("Delete", "OK");
        answerDialog("Material can't be deleted because it's used in Lessons.", "OK");
        clickOn(materials.getItems().get(2).getButton());
        answerDialog("Delete", "OK");
        assertEquals("1", queryOne("select count(*) from tblmaterials"));

        clickOn(materials.getItems().get(0).getButton());
        waitFor(() -> lookup("#tpMaterials").tryQuery().isPresent());
        TabPane window = lookup("#tpMaterials").queryAs(TabPane.class);
        assertEquals("Add", window.getSelectionModel().getSelectedItem().getText());
        assertTrue(window.getTabs().get(0).isDisable());
    }

    @Test
    void aNinthMaterialNeedsRegistration() throws Exception {
        for (int i = 3; i <= 8; i++) {
            sql("insert into tblmaterials (mat_type_id, level, description, path) values (2, 1, 'Sheet " + i + "', 'url:https://example.com/" + i + "')");
        }
        restart();
        openTab("Materials");
        TableView<Materials> materials = table("#tvSetMaterials");
        clickOn(materials.getItems().get(0).getButton());
        answerDialog("Software is not registered.", "Cancel");
        assertTrue(lookup("#tpMaterials").tryQuery().isEmpty());
    }
}
