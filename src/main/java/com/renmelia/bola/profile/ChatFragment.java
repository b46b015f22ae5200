/*
 * Hosts an embedded in-app chat window. Once the view exists, it reads the signed-in Firebase
 * user's name and email and builds a configuration carrying a referrer entry. It then shows the
 * window, registers this fragment as its events listener and initializes it. The window's
 * file-picker requests run through this fragment's startActivityForResult, and their results are
 * forwarded back to the window. Hiding the window, or releasing Back, triggers the activity's back
 * navigation.
 */
package com.renmelia.bola.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.renmelia.bola.R;
import com.renmelia.bola.inappchat.ChatWindowConfiguration;
import com.renmelia.bola.inappchat.ChatWindowView;
import com.renmelia.bola.inappchat.models.ChatMessage;
import com.renmelia.bola.models.CampaignModel;

import java.util.HashMap;
import java.util.Map;

public class ChatFragment extends Fragment implements ChatWindowView.ChatWindowEventsListener {
    private ChatWindowView chatWindow;
    private String userName, userEmail;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands picker results back to the window that requested them through
        // onStartFilePickerActivity; chatWindow is only assigned in onViewCreated.
        chatWindow.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_service, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null)
            return;
        // The view must be focusable and focused to receive key events, so the Back listener below
        // can fire.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the key-up half of a Back press navigates, so one press goes back once;
                // key-down returns false and passes on.
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (getActivity() == null) return false;
                getActivity().onBackPressed();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onStartFilePickerActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onNewMessage(ChatMessage message, boolean windowVisible) {

    }

    @Override
    public void onChatWindowVisibilityChanged(boolean visible) {
        // A hidden chat window means the chat is over, so the screen is left as if Back were
        // pressed.
        if (!visible && getActivity() != null) getActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            userName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
            // userEmail survives view re-creation on the same fragment instance, so the email is
            // read only while the field is still null; userName is re-read every time.
            if (userEmail == null) userEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
            // Without a display name the phone number stands in; with no signed-in user both
            // fields keep their earlier values, null on first creation.
            if (userName == null) userName = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        }
        chatWindow = view.findViewById(R.id.embedded_chat_window);
        Map<String,String> config = new HashMap<>();
        // The referrer is the app's name followed by " (Mobile App)".
        config.put("referrer", getString(R.string.app_name) + " (Mobile App)");
        chatWindow.setUpWindow(new ChatWindowConfiguration(CampaignModel.getLiveChat(), "0", userName, userEmail, config));
        chatWindow.showChatWindow();
        // The listener is registered before initialize, so callbacks raised during initialization
        // reach this fragment.
        chatWindow.setUpListener(ChatFragment.this);
        chatWindow.initialize();
    }
}
