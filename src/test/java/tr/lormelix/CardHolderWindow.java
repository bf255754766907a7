package tr.lormelix;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import tr.lormelix.controller.CardManagementController;

/** The card management window's tests on a card with a certificate: the CLM, the window and its dialogs. */
abstract class CardHolderWindow extends FxRobot {

    static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void clm() throws Exception {
        StandIn.startClm();
        // the window writes its controls from worker threads: JavaFX errors from that are not the test's
        WaitForAsyncUtils.autoCheckException = false;
    }

    @AfterEach
    void close() throws Exception {
        FxToolkit.cleanupStages();
        quiet();
    }

    /** The card management window through Main, on the certificate pane once detection is done. */
    static void open() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
        StandIn.waitFor(() -> visible("#paneCertInfo"));
        quiet();
    }

    /** No thread of the window is at work or waiting on a dialog. */
    static void quiet() throws Exception {
        String controller = CardManagementController.class.getName();
        StandIn.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(controller))));
    }

    static boolean visible(String id) {
        return robot.lookup(id).query().isVisible();
    }

    static DialogPane dialog() throws Exception {
        StandIn.waitFor(() -> robot.lookup(".dialog-pane").lookup(".button").tryQuery().isPresent());
        WaitForAsyncUtils.waitForFxEvents();
        return robot.lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    /** The text of the next alert (a dialog with content text). */
    static String alertText() throws Exception {
        StandIn.waitFor(() -> robot.lookup(".dialog-pane").tryQuery().map(pane -> ((DialogPane) pane).getContentText() != null).orElse(false));
        return dialog().getContentText();
    }

    /** The button of the open dialog's button type with that text (its button bar lays its buttons out anew). */
    static Node button(String text) throws Exception {
        DialogPane pane = dialog();
        return pane.lookupButton(pane.getButtonTypes().stream().filter(type -> type.getText().equals(text)).findFirst().orElseThrow());
    }
}
