/*
 * Stand-in for FirebaseUI Auth's sign-in screens: the screen that AuthUI's sign-in intent opens.
 * Its views are built in code: a field for a name or an e-mail address (id android.R.id.edit) and
 * a button (id android.R.id.button1). The button signs that user in to the FirebaseAuth stand-in
 * (signInWithNameOrEmail: same text, same uid) and finishes with RESULT_OK; an empty field shows
 * an error instead. Leaving with back gives RESULT_CANCELED.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class StandInSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        setResult(RESULT_CANCELED);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(this);
        prompt.setText("Sign in with your name or e-mail address");
        prompt.setTextSize(18);
        layout.addView(prompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText nameField = new EditText(this);
        nameField.setId(android.R.id.edit);
        nameField.setHint("Name or e-mail");
        nameField.setSingleLine(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(nameField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signInButton = new Button(this);
        signInButton.setId(android.R.id.button1);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = nameField.getText().toString().trim();
                if (text.isEmpty()) {
                    nameField.setError("Enter a name or an e-mail address");
                    return;
                }
                FirebaseAuth.getInstance().signInWithNameOrEmail(text);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(signInButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
