/*
 * Shows the about screen: it inflates the layout, applies one bold font loaded from the app's
 * assets to both text views, and lets links in the second view respond to taps.
 */
package ir.lorsarix.faran;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends FragmentActivity {

    /* * * * * * * * * *
     * Instance Fields *
     * * * * * * * * * */

    Typeface byekanPlusBold;


    /* * * * * * * * *
     * On Create ...
     * * * * * * * * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        byekanPlusBold = Typeface.createFromAsset(getAssets(), "fonts/byekan_plus_bold.ttf");

        TextView aboutTextView1 = (TextView)findViewById(R.id.aboutTextView1);
        aboutTextView1.setTypeface(byekanPlusBold);

        TextView aboutTextView2 = (TextView)findViewById(R.id.aboutTextView2);
        aboutTextView2.setTypeface(byekanPlusBold);
        // Without a link movement method, links inside the second text view would be drawn but
        // would not open when tapped.
        aboutTextView2.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
