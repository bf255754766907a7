/*
 * Checks that Main's close handler refuses a close request while
 * CardManagementController.appCanClose is false.
 */
package tr.lormelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

import tr.lormelix.controller.CardManagementController;

class MainTest extends FxRobot {

    /** While a certificate is being issued, a close request leaves the window open. */
    @Test
    void windowStaysWhileClosingIsRefused() throws Exception {
        StandIn.startClm();
        StandIn.insertCard("akis");
        Stage stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
        StandIn.waitFor(() -> lookup("#paneTC").query().isVisible());

        // The static flag is set after detection, and the event is fired on the FX thread through
        // interact, so the handler takes its consume branch and the stage stays showing.
        CardManagementController.appCanClose = false;
        interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(stage.isShowing());
    }
}
