package ar.com.garveto.emobi.locator.activities;

import ar.com.garveto.emobi.locator.models.PreferencesStore;

/**
 * Chat room opened by an incoming message when chat popups are enabled
 * (EmobiApiHelper.openMessagesActivity: extras "id", the message, and "sala", the room). It is the
 * same room as MessagesActivity, which takes the room from the "sala" extra; comun
 * "MessagesActivityPOPActiva" tells whether the popup is showing.
 */
public class MessagesActivityPopPL extends MessagesActivity {

    @Override
    protected void onResume() {
        super.onResume();
        new PreferencesStore().putComun(getApplicationContext(), "MessagesActivityPOPActiva", "si");
    }

    @Override
    protected void onPause() {
        new PreferencesStore().putComun(getApplicationContext(), "MessagesActivityPOPActiva", "error");
        super.onPause();
    }
}
