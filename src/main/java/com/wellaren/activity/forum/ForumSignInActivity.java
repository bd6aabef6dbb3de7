/*
 * Submits the form's user name and password to the forum service off the main thread, then reacts
 * on the main thread. SubmitTask calls submit, which subclasses override to pick the service call.
 * The store keeps the session that a successful call opens, and onPostExecute copies it into the
 * preferences under the account of the module in the intent before closing.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.module.ForumAccount;
import com.wellaren.service.ForumSessionStore;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;
import com.sports.news.daily.R;

/**
 * Signs in on the forum service with a user name and password. On success it saves the session id
 * and token for the module's account and closes with RESULT_OK; a refused sign-in shows the
 * service's message and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    /**
     * Set in onCreate; submit and the task both read it, so neither may run before onCreate.
     */
    protected ApplicationContext context;

    private final class SubmitTask extends BackgroundTask {
        private final String userName;
        private final String password;

        private SubmitTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected final Object doInBackground() {
            // Any failure, from a refused connection to a malformed answer, becomes a failed
            // result carrying the exception text, so onPostExecute always gets a result to show as
            // a toast.
            try {
                return submit(this.userName, this.password);
            } catch (Exception e) {
                ErrorLogger.log(e);
                ForumSessionStore.ServiceResult<Void> failed = new ForumSessionStore.ServiceResult<>();
                failed.message = e.toString();
                return failed;
            }
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            ForumSessionStore.ServiceResult<?> result = (ForumSessionStore.ServiceResult<?>) obj;
            if (result.success) {
                // The module comes from the intent extra ARG_MODULE_ID, or 0 when the intent lacks
                // it.
                ForumAccount account = context.forumStore.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                // Copies the session that the store took from the answer, so the preferences keep
                // it across starts.
                context.preferences.setForumSessionId(account, context.forumStore.sessionId);
                context.preferences.setForumSessionToken(account, context.forumStore.sessionToken);
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        this.context = (ApplicationContext) getApplication();
        Button button = (Button) findViewById(R.id.submit);
        // The activity's label, Sign in or Sign up, names the button.
        button.setText(getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The fields are read at the moment of the tap, and each tap starts a new task.
                new SubmitTask(text(R.id.user_name), text(R.id.password)).execute();
            }
        });
    }

    /** The call that the form submits: sign-in here. */
    protected ForumSessionStore.ServiceResult<Void> submit(String userName, String password) throws Exception {
        return this.context.forumStore.signIn(userName, password);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
