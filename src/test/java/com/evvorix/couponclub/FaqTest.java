package com.evvorix.couponclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.customerservices.CustomerServicesController;
import com.evvorix.couponclub.customerservices.FAQFragment;
import com.evvorix.couponclub.customerservices.FAQModel;
import com.evvorix.couponclub.customerservices.FaqDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    /**
     * Set in setUp; the offline test stops and clears it itself, which is why tearDown checks for
     * null.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        if (mServer != null)
            mServer.stop();
    }

    @Test
    public void nodeShowsItsChildrenAndLeafShowsItsAnswer() throws Exception {
        // Carries the loaded list out of the callback so the wait below can poll it.
        final AtomicReference<ArrayList<FAQModel>> tree = new AtomicReference<>();
        new CustomerServicesController(RuntimeEnvironment.getApplication()).getFAQ(new CustomerServicesController.GEtFAQListener() {
            @Override
            public void onCompleted(ArrayList<FAQModel> faqList) {
                tree.set(faqList);
            }

            // A failure leaves the reference empty, so the wait condition below is never met.
            @Override
            public void onFailed(String errorString) {
            }
        });
        ApiStandIn.waitFor(() -> tree.get() != null);
        // The first top-level entry of the seed, which the test expects to be a node with two
        // children.
        FAQModel node = tree.get().get(0);

        // The node reaches the detail screen through the "faqNode" extra; for a node, the list's
        // adapter count is the number of children the test expects.
        FaqDetailActivity nodeScreen = Robolectric.buildActivity(FaqDetailActivity.class,
                new Intent().putExtra("faqNode", node)).setup().get();
        ListView list = (ListView) nodeScreen.findViewById(R.id.faq_listview);
        assertEquals(2, list.getAdapter().getCount());
        // getView with no convertView builds the row for position 1 so that performItemClick has a
        // view to pass on.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        // Robolectric records the started screen instead of showing it, so the test builds the
        // second FaqDetailActivity from that intent by hand.
        Intent next = shadowOf(nodeScreen).getNextStartedActivity();
        FaqDetailActivity leafScreen = Robolectric.buildActivity(FaqDetailActivity.class, next).setup().get();
        assertEquals("Wanneer wordt mijn aankoop goedgekeurd?", ((TextView) leafScreen.findViewById(R.id.faq_answer_question)).getText().toString());
        assertEquals("Binnen vijf werkdagen na het insturen van je kassabon.", ((TextView) leafScreen.findViewById(R.id.faq_answer_answer)).getText().toString());
    }

    @Test
    public void withoutTheServerTheFaqShowsTheConnectionError() throws Exception {
        // Stopping the server before the fragment exists makes its request fail; clearing the
        // field keeps tearDown from stopping it twice.
        mServer.stop();
        mServer = null;
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment right away, so its load has already started when the
        // wait begins.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FAQFragment()).commitNow();

        ApiStandIn.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment dialog = host.getSupportFragmentManager().findFragmentByTag("dialog");
        String expected = host.getString(R.string.the_internet_connection_appears_to_be_offline);
        assertTrue(textsOf(dialog.getView()).contains(expected));
    }

    /**
     * Walks the tree depth first and appends each TextView's text followed by a newline, e.g. a
     * title and a message give "title\nmessage\n", so contains() can match either one; a null view
     * or a leaf that is not a TextView adds nothing.
     */
    static String textsOf(android.view.View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.append(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
