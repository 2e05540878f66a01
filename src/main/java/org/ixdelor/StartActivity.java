/*
 * Intro screen: a pager of three slide fragments followed by a LauncherSigninFragment, laid over
 * two background images that crossfade as pages change. onCreate reads the optional extras
 * PARAM_PANTALLA_INICIAL and PARAM_MENSAJE. The first onStart uses them to jump to the sign-in
 * page and show a toast, and the started flag keeps that to once per instance. Back presses, home
 * presses and activity results go to the sign-in fragment when it is the current page. Backgrounds
 * are scaled bitmaps fetched through the app's bitmap manager.
 */
package org.ixdelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import org.ixdelor.adapter.FragmentSliderAdapter;
import org.ixdelor.util.Util;
import org.ixdelor.view.ViewPagerCustom;

public class StartActivity extends ActionBarActivity {

    private static final String TAG = "StartActivity";

    /**
     * Extra keys callers use to choose the opening page and pass a toast message.
     */
    public static final String PARAM_PANTALLA_INICIAL = "param_pantini";
    public static final String PARAM_MENSAJE = "param_men";

    /**
     * Values accepted for PARAM_PANTALLA_INICIAL; each of the three opens page index 3, the
     * sign-in page.
     */
    public static final int PANTALLA_INGRESA = 10;
    public static final int PANTALLA_LOGUEO = 20;
    public static final int PANTALLA_REGISTRO = 30;

    private ViewPagerCustom slider;
    private ImageView background_1_img;
    private ImageView background_2_img;
    private ImageView logo_img;

    private FragmentSliderAdapter slider_adapter;

    private Integer param_pant_ini;
    private String param_mensaje;

    /**
     * Records which background was filled last. At 2 the next changeImage fills background_1_img
     * and fades background_2_img out; at 1 it fills background_2_img and fades it in. The starting
     * value 2 makes the first page change take the first branch.
     */
    private int image_show = 2;

    /**
     * Keeps the jump and toast in onStart from repeating when the activity is restarted after
     * onStop.
     */
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        // Both extras are optional; param_pant_ini stays null when its key is absent, which
        // onStart treats as a normal start at the first slide.
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey(PARAM_PANTALLA_INICIAL)) {
                param_pant_ini = getIntent().getExtras().getInt(PARAM_PANTALLA_INICIAL);
            }

            if (getIntent().getExtras().containsKey(PARAM_MENSAJE)) {
                param_mensaje = getIntent().getExtras().getString(PARAM_MENSAJE);
            }
        }

        slider = (ViewPagerCustom) findViewById(R.id.slider);
        background_1_img = (ImageView) findViewById(R.id.background_1_img);
        background_2_img = (ImageView) findViewById(R.id.background_2_img);
        logo_img = (ImageView) findViewById(R.id.logo_img);
        setSlider();

        findViewById(R.id.enter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 3 is the sign-in page, fourth in setSlider's order.
                slider.setCurrentItem(3, true);
            }
        });

        findViewById(R.id.omitir_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((App) getApplicationContext()).login_anonymous();
                // Anonymous login comes first, so the feed opens with a session; this activity is
                // not finished.
                Intent intent = new Intent(StartActivity.this, FeedActivity.class);
                startActivity(intent);
            }
        });

        // run() is called directly, so the four bitmaps are loaded and scaled to screen height on
        // the calling thread before onCreate returns.
        new Runnable() {
            @Override
            public void run() {
                //Cacheando bitmaps para mejor rendimiento
                ((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_1, Util.getScreenHeight());
                ((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_2, Util.getScreenHeight());
                ((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_3, Util.getScreenHeight());
                ((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_login, Util.getScreenHeight());
            }
        }.run();

    }

    @Override
    public void onStart() {
        super.onStart();

        if (!started) {

            Handler h = new Handler();
            // The bitmap is scaled to background_1_img's height, read when this runs 200 ms later.
            // With a requested start screen the login image is shown, otherwise the first slide.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (param_pant_ini != null) {
                        background_2_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_login, background_1_img.getHeight()));
                    } else {
                        background_2_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_1, background_1_img.getHeight()));
                    }
                }
            }, 200);

            started = true;
            if (param_mensaje != null) {
                Toast.makeText(this, param_mensaje, Toast.LENGTH_LONG).show();
            }

            if (param_pant_ini != null) {
                switch (param_pant_ini) {
                    case PANTALLA_INGRESA:
                        slider.setCurrentItem(3, true);
                        break;

                    case PANTALLA_LOGUEO:
                        slider.setCurrentItem(3, true);
                        break;

                    case PANTALLA_REGISTRO:
                        slider.setCurrentItem(3, true);
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // On the sign-in page, back first returns the fragment to its DISPLAY_INGRESA view, and
        // only from there closes the activity; on any other page it closes right away.
        if (slider_adapter.getItem(slider.getCurrentItem()) instanceof LauncherSigninFragment) {
            if (((LauncherSigninFragment) slider_adapter.getItem(slider.getCurrentItem())).getDisplayed() != LauncherSigninFragment.DISPLAY_INGRESA) {
                ((LauncherSigninFragment) slider_adapter.getItem(slider.getCurrentItem())).displayIngresa();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order of addFragment fixes the page indexes 0 to 3 that onPageSelected and
     * setCurrentItem(3) depend on; reordering them breaks both.
     */
    public void setSlider() {

        slider_adapter = new FragmentSliderAdapter(getSupportFragmentManager(), slider);

        slider_adapter.addFragment(LauncherSliderFragment.newInstance(getResources().getString(R.string.mensaje_slider_launcher_title_1), getResources().getString(R.string.mensaje_slider_launcher_1)));

        slider_adapter.addFragment(LauncherSliderFragment.newInstance(getResources().getString(R.string.mensaje_slider_launcher_title_2), getResources().getString(R.string.mensaje_slider_launcher_2)));

        slider_adapter.addFragment(LauncherSliderFragment.newInstance(getResources().getString(R.string.mensaje_slider_launcher_title_3), getResources().getString(R.string.mensaje_slider_launcher_3)));

        slider_adapter.addFragment(LauncherSigninFragment.newInstance());

        slider.setAdapter(slider_adapter);

        slider.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each index swaps in its own background; index 3 also switches the buttons and
                // logo to the sign-in layout.
                switch (position) {

                    case 0:
                        changeImage(((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_1, background_1_img.getHeight()));
                        changeSliderLogin(false);
                        break;

                    case 1:
                        changeImage(((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_2, background_1_img.getHeight()));
                        changeSliderLogin(false);
                        break;
                    case 2:
                        changeImage(((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_3, background_1_img.getHeight()));
                        changeSliderLogin(false);
                        break;
                    case 3:
                        changeImage(((App) getApplicationContext()).getBm_manager().getScalsedBitMapByResId(getResources(), R.drawable.slider_login, background_1_img.getHeight()));
                        changeSliderLogin(true);
                        break;
                }
            }
        });
    }

    /**
     * The omit button is visible in both states; only the enter button and logo toggle.
     */
    public void changeSliderLogin(boolean show) {
        if (show) {
            findViewById(R.id.enter_btn).setVisibility(View.GONE);
            findViewById(R.id.omitir_btn).setVisibility(View.VISIBLE);
            logo_img.setVisibility(View.GONE);
        } else {
            findViewById(R.id.enter_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.omitir_btn).setVisibility(View.VISIBLE);
            logo_img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * b must be non-null since its size is logged. Example: with image_show at 2, b goes into
     * background_1_img, background_2_img fades out and is set INVISIBLE when the animation ends,
     * and image_show becomes 1. The next call loads into background_2_img and fades it in.
     */
    public void changeImage(Bitmap b) {
        Log.d(TAG, "Agregando bitmap: " + b.getWidth() + " - " + b.getHeight());
        if (image_show == 1) {
            background_2_img.setImageBitmap(b);

            Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
            animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    background_2_img.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }

            });
            background_2_img.startAnimation(animationFadeIn);
            image_show = 2;

        } else {
            background_1_img.setImageBitmap(b);

            Animation animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    background_2_img.setVisibility(View.INVISIBLE);
                }

            });
            background_2_img.startAnimation(animationFadeOut);
            image_show = 1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home does nothing outside the sign-in page; on it, it returns the fragment to
                // its ingresa view.
                if (slider_adapter.getItem(slider.getCurrentItem()) instanceof LauncherSigninFragment) {
                    ((LauncherSigninFragment) slider_adapter.getItem(slider.getCurrentItem())).displayIngresa();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "OnActivityResult");
        // The result is passed to facebookCallBack only while the sign-in page is current; on
        // other pages it is only logged.
        if (slider_adapter.getItem(slider.getCurrentItem()) instanceof LauncherSigninFragment) {
            Log.d(TAG, "Entro");
            ((LauncherSigninFragment) slider_adapter.getItem(slider.getCurrentItem())).facebookCallBack(requestCode, resultCode, data);
        }
    }

    public void enableSliderPaging(boolean enable) {
        slider.setPagingEnabled(enable);
    }

    public void enableOmitir(boolean enable) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        findViewById(R.id.omitir_btn).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

}
