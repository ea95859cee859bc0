/*
 * An AppCompatEditText with only the attribute-set constructor, the one that layout inflation
 * calls.
 */
package kr.ne.pridania.Component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text input.
 */
public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
