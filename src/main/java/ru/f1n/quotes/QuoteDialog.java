/*
 * Shows an indeterminate progress dialog that the user cannot cancel, with a message picked at
 * random from the string_array_quote resource and rendered from HTML. The class is itself a
 * ProgressDialog but also builds a second one, pd, which carries the quote. show and dismiss act
 * on both, while isShowing reports only pd.
 */
package ru.f1n.quotes;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;

import java.util.Random;

import ru.f1n.R;

public class QuoteDialog extends ProgressDialog {

    private ProgressDialog pd;
    private String quote;

    public QuoteDialog(Context context) {
        super(context);
        pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        quote = "\u04241 \u041d\u043e\u0432\u043e\u0441\u0442\u0438";
        // Load quotes from resources
        String[] menuArray = context.getResources().getStringArray(R.array.string_array_quote);
        int max = menuArray.length;
        Random r = new Random();
        // nextInt(max) returns a value from 0 to max-1, so with 5 quotes i is 0 to 4; an empty
        // array makes nextInt throw IllegalArgumentException.
        int i = r.nextInt(max);
        quote = menuArray[i];
        pd.setMessage(Html.fromHtml(quote));
    }



    @Override
    public void show() {
        super.show();
        pd.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        pd.dismiss();
    }

    @Override
    public boolean isShowing() {
        return pd.isShowing();
    }

}
