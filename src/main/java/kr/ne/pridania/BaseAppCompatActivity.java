package kr.ne.pridania;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's activities.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
}
