/*
 * Plays one clip, found by the ID in the launching intent's extras, from a copy in the app's
 * folder on external storage when that copy exists, or else from the clip's stored URL. The first
 * tap on play picks the path: an MP4 plays in the VideoView, an MP3 plays through a separately
 * created MediaPlayer, and any other extension goes to an external viewer. A self-reposting
 * handler task copies the playing position into the seek bar. A second posted task fades the
 * controls out after a delay, and taps on a click-catching layout fade them back in or out. The
 * static ShareClip and DownloadClip take any Context and repeat the same on-disk lookup, so they
 * do not depend on this activity's fields.
 */
package ir.lorsarix.faran;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import ir.lorsarix.faran.ContentStructs.ClipContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.DBHandlers.DBManager;
import ir.lorsarix.faran.Utilities.Downloader;
import ir.lorsarix.faran.Utilities._ImageDownloader;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class PlayerActivity extends FragmentActivity {
    DBHandlerC dbHandlerC;

    RelativeLayout controlRelativeLayout;
    RelativeLayout clickCatcherRelativeLayout;
    VideoView videoView;
    SeekBar seekBar;
    ImageView shareImageView;
    ImageView favoritImageView;
    ImageView downloadImageView;
    ImageView playImageView;
    ImageView soundImageView;

    ClipContent clipContent;
    /**
     * Created with the activity on the main thread, so both runnables below run on the UI thread
     * alongside the view listeners that touch the same fields.
     */
    Handler handler = new Handler();
    /**
     * Stays true until the first play tap sets the data source; after that, taps only toggle play
     * and pause.
     */
    boolean firstClickOnPlay = true;
    /**
     * Reads the MediaPlayer while audio is active, otherwise the VideoView, so the seek bar
     * follows whichever player Play and Pause drive.
     */
    Runnable playerRunnable = new Runnable() {

        @Override
        public void run() {
            if (isSound && mediaPlayer != null)
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            else if (videoView != null)
                seekBar.setProgress(videoView.getCurrentPosition());

            // The task reposts itself every 10 ms, which is about 100 updates a second, so it
            // stops only when removeCallbacks is called.
            handler.postDelayed(playerRunnable, 10);
        }
    };

    Runnable fadeOutControllRunnable = new Runnable() {

        @Override
        public void run() {
            controlRelativeLayout.startAnimation(fadeOutAnimation);
        }
    };
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    /**
     * Set from the start of a fade-out until the start of a fade-in; ChangeControllState reads it
     * to pick the next animation.
     */
    boolean isFading = false;

    File clipFile;
    Downloader downloader;

    boolean isOnDisk = false;
    /**
     * In milliseconds: the controls stay visible for 4 seconds after setup and after each fade-in
     * ends.
     */
    int fadeDelay = 4000;
    String filePath = null;
    /**
     * Set only by the first tap on an MP3 and never cleared; Play, Pause and the seek bar loop all
     * switch on it.
     */
    boolean isSound = false;
    /**
     * Set by onPrepared; audio taps call Play only once this is true.
     */
    boolean isPrepared = false;
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.player_activity_layout);

        dbHandlerC = new DBHandlerC(getApplicationContext());
        // Bundle.getInt returns 0 when the key is absent, so the clip lookup expects the launcher
        // to put this int in the extras.
        clipContent = dbHandlerC.GetClipByClipID(getIntent().getExtras().getInt(DBManager.CLIP_ID_COLUMN_NAME));

        // The views must be found before Setup attaches listeners and animations to them.
        FindView();
        Setup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(playerRunnable);

        // Only video is paused, so an MP3 keeps playing while the activity is in the background.
        if (isSound == false && videoView != null)
            Pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs before any source is set; the loop then reads the VideoView, which
        // FindView has already assigned.
        handler.post(playerRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is paused before the audio player is released below.
        Pause();
        // The seek bar loop, which onPrepared may have posted after onPause, stops before the
        // player is released.
        handler.removeCallbacks(playerRunnable);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    void FindView() {
        controlRelativeLayout = (RelativeLayout) findViewById(R.id.clipPlayerControllRelativeLayout);
        clickCatcherRelativeLayout = (RelativeLayout) findViewById(R.id.clipPlayerClickCatcherRelativeLayut);
        videoView = (VideoView) findViewById(R.id.clipPlayerVideoView);
        shareImageView = (ImageView) findViewById(R.id.clipPlayerShareBtton);
        favoritImageView = (ImageView) findViewById(R.id.clipPlayerStarImageView);
        downloadImageView = (ImageView) findViewById(R.id.clipPlayerDownloadImageView);
        playImageView = (ImageView) findViewById(R.id.clipPlayerPlayImageView);
        seekBar = (SeekBar) findViewById(R.id.clipPlayerSeekbar);

        soundImageView = (ImageView) findViewById(R.id.clipPlayerSoundImageView);
    }

    void Setup() {
        FixFavoritImageView();

        // The local name is the last segment of the clip URL, so a URL ending in "/clips/a.mp3"
        // maps to "a.mp3" in the app's folder.
        clipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/\u0641\u0627\u0631\u0627\u0646/", FilenameUtils.getName(clipContent.clipURL));

        if (clipFile.exists()) {
            filePath = clipFile.getAbsolutePath();
            isOnDisk = true;
        } else {
            filePath = clipContent.clipURL;
        }

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_animation);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_animation);

        // Schedules the first automatic fade-out of the controls 4 seconds after the screen opens.
        handler.postDelayed(fadeOutControllRunnable, fadeDelay);

        // When a video ends, Pause runs so the button shows the play icon again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Pause();
            }
        });

        playImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extension comes from either a local path or a remote URL; a name ending in
                // ".MP3" gives "MP3", which matches the audio case because the comparison ignores
                // case.
                String filePathExtension = FilenameUtils.getExtension(filePath);

                boolean videoExtension = filePathExtension.equalsIgnoreCase("mp4");
                boolean audioExtension = filePathExtension.equalsIgnoreCase("mp3");

                if (videoExtension || audioExtension) {
                    if (audioExtension)
                        isSound = true;

                    if (firstClickOnPlay) {
                        if (isSound) {
                            // With audio, nothing shows in the VideoView, so the clip's image is
                            // loaded into the sound image view.
                            _ImageDownloader imageDownloader = new _ImageDownloader(PlayerActivity.this);
                            imageDownloader.DisplayImage(soundImageView, clipContent.imageURL, null);

                            mediaPlayer = new MediaPlayer();
                            // The same listener serves the VideoView, so seek bar setup is shared
                            // by both paths.
                            mediaPlayer.setOnPreparedListener(onPreparedListener);

                            try {
                                // A local copy is opened by path; a remote clip is opened as a
                                // parsed URI, and a short toast is shown while it buffers.
                                if (isOnDisk)
                                    mediaPlayer.setDataSource(filePath);
                                else {
                                    mediaPlayer.setDataSource(PlayerActivity.this, Uri.parse(filePath));
                                    Toast.makeText(PlayerActivity.this, "\u0644\u0637\u0641\u0627 \u0686\u0646\u062f \u0644\u062d\u0638\u0647 \u0635\u0628\u0631 \u06a9\u0646\u064a\u062f", Toast.LENGTH_SHORT).show();
                                }
                                // prepareAsync returns at once. If setDataSource throws, the
                                // exception is only printed, isPrepared stays false, and later
                                // taps start nothing.
                                mediaPlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // VideoView prepares the URI on its own, and the Play call just below
                            // asks it to start once it is ready.
                            videoView.setVideoURI(Uri.parse(filePath));
                        }

                        // Audio is still preparing here, so it starts in onPrepared instead.
                        if (!isSound)
                            Play();
                        firstClickOnPlay = false;
                        // The video preparation callback arrives later on the main thread, after
                        // this click handler returns, so registering the listener here still
                        // catches it.
                        videoView.setOnPreparedListener(onPreparedListener);
                    } else {
                        // Later taps toggle whichever player the first tap chose.
                        if (isSound && mediaPlayer != null) {
                            // While the audio still prepares, a tap changes nothing.
                            if (mediaPlayer.isPlaying())
                                Pause();
                            else if (isPrepared)
                                Play();
                        } else if (videoView != null) {
                            if (videoView.isPlaying())
                                Pause();
                            else
                                Play();
                        }
                    }
                } else {
                    // Other formats are handed to an external player
                    Toast.makeText(PlayerActivity.this, clipContent.clipURL, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Data and type are set in one call, because Intent.setData clears the type, and
                    // setType clears the data.
                    if (isOnDisk)
                        intent.setDataAndType(Uri.fromFile(clipFile), "video/*");
                    else
                        intent.setDataAndType(Uri.parse(filePath), "video/*");

                    PlayerActivity.this.startActivity(intent);
                }
            }
        });

        favoritImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The new star value is saved to the database before the icon is redrawn. Then a
                // broadcast with the main activity's update action is sent.
                clipContent.star = !clipContent.star;
                dbHandlerC.SetStarByClipID(clipContent.clipID, clipContent.star);

                FixFavoritImageView();

                Intent intent = new Intent(MainActivity.CLIP_DATA_UPDATE_ACTION);
                sendBroadcast(intent);
            }
        });

        clickCatcherRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChangeControllState();
            }
        });

        downloadImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DownloadClip(PlayerActivity.this, clipContent);
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareClip(PlayerActivity.this, clipContent);
            }
        });

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Clearing the flag when the fade-in begins means a tap during the fade-in starts
                // a fade-out.
                isFading = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isFading = false;
                // Each completed fade-in schedules the next automatic fade-out after fadeDelay.
                handler.postDelayed(fadeOutControllRunnable, fadeDelay);
            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isFading = true;
                // Any pending automatic fade-out is cancelled, so a fade-out started by a tap is
                // not repeated by the timer.
                handler.removeCallbacks(fadeOutControllRunnable);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isFading = true;
            }
        });
    }

    /**
     * A clip found on disk is shared as a file stream, typed "audio/mp3" for MP3 or "video/" plus
     * the extension otherwise (clip.mp4 gives "video/mp4"). A clip not on disk is shared as its
     * URL in plain text.
     */
    public static void ShareClip(Context context, ClipContent clipContent) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        boolean isSound = false;
        boolean isOnDisk = false;

        File clipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/\u0641\u0627\u0631\u0627\u0646/", FilenameUtils.getName(clipContent.clipURL));
        String filePath;

        if (clipFile.exists()) {
            isOnDisk = true;
            filePath = clipFile.getAbsolutePath();
        } else {
            filePath = clipContent.clipURL;
        }

        // The check ignores case, so "MP3" also counts as sound.
        if (FilenameUtils.getExtension(filePath).equalsIgnoreCase("mp3"))
            isSound = true;

        if (isOnDisk) {
            if (isSound)
                intent.setType("audio/mp3");
            else
                intent.setType("video/" + FilenameUtils.getExtension(filePath));

            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clipFile));
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, filePath);
        }

        // The chooser has a null title and lets the user pick the receiving app each time.
        Intent chooser = Intent.createChooser(intent, null);
        context.startActivity(chooser);
    }

    /**
     * Downloads are skipped when the local copy already exists. Otherwise the clip URL and the
     * clip's id go to a Downloader while a non-cancelable progress dialog shows the percentage and
     * size.
     */
    public static void DownloadClip(final Context context, final ClipContent clipContent) {
        File clipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/\u0641\u0627\u0631\u0627\u0646/", FilenameUtils.getName(clipContent.clipURL));

        boolean isOnDisk = false;
        String filePath;

        if (clipFile.exists()) {
            isOnDisk = true;
            filePath = clipFile.getAbsolutePath();
        } else {
            filePath = clipContent.clipURL;
        }

        if (isOnDisk == false) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0644\u064a\u067e ... (\u062f\u0631 \u062d\u0627\u0644 \u0645\u062d\u0627\u0633\u0628\u0647)");

            progressDialog.setMessage("0%");
            // The back key cannot close the dialog, so the negative button below is the way to
            // stop a download.
            progressDialog.setCancelable(false);


            final Downloader downloader = new Downloader(context);

            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "\u0644\u063a\u0648", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The download is cancelled before the dialog is dismissed.
                    downloader.CancleDownloadFile();
                    progressDialog.dismiss();
                }
            });

            progressDialog.show();

            // The anonymous listener can only capture final locals, so the path is copied into
            // one.
            final String finalFilePath = filePath;

            downloader.StartDownloadFile(filePath, clipContent.id, new Downloader.DownloadListener() {

                @Override
                public void OnDownloadProgressUpdateListener(int progress, int fileLength) {
                    // fileLength is in bytes and is shown in whole megabytes using integer
                    // division. For example, 5,500,000 bytes shows as 5mb.
                    progressDialog.setTitle("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0644\u064a\u067e ... (" + (fileLength / 1024 / 1024) + "mb" + ")");
                    // progress is treated as a percentage: it sets the dialog's progress and is
                    // also shown as text, such as "42%".
                    progressDialog.setProgress(progress);

                    progressDialog.setMessage(progress + "%");
                }

                @Override
                public void OnDownloadFinishListener(boolean complateSuccess, byte[] resultState) {
                    progressDialog.dismiss();

                    // The first byte of resultState decides whether the saved-file toast is shown.
                    // The complateSuccess flag is not checked here.
                    if (resultState[0] == downloader.DOWNLOAD_COMPLATE) {
                        // The name shown is the last segment of the URL, the same name the on-disk
                        // check at the top of this method looks for.
                        Toast.makeText(context, "\u062f\u0631 \u067e\u0648\u0634\u0647 \"\u0641\u0627\u0631\u0627\u0646\" \u0630\u062e\u064a\u0631\u0647 \u0634\u062f" + "\n" + "\u0628\u0627 \u0646\u0627\u0645 : " + FilenameUtils.getName(finalFilePath), Toast.LENGTH_LONG).show();
                    }
                }
            });

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    downloader.CancleDownloadFile();
                }
            });
        } else {
            // Shown when the clip file already exists in the app's folder.
            Toast.makeText(context, "\u0627\u064a\u0646 \u06a9\u0644\u064a\u067e \u0642\u0628\u0644\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the controls are faded out or fading out, they fade back in; otherwise a tap starts the
     * fade-out at once.
     */
    void ChangeControllState() {
        if (isFading)
            controlRelativeLayout.startAnimation(fadeInAnimation);
        else
            controlRelativeLayout.startAnimation(fadeOutAnimation);
    }

    /**
     * The star icon is redrawn from clipContent.star, at setup and after each toggle.
     */
    void FixFavoritImageView() {
        if (clipContent.star)
            favoritImageView.setImageResource(R.drawable.player_start_on_icon_image);
        else
            favoritImageView.setImageResource(R.drawable.player_start_off_icon_image);
    }

    /**
     * Before the first tap, isSound is false, so Pause acts on the VideoView even when it has no
     * source yet.
     */
    void Pause() {
        if (isSound && mediaPlayer != null) {
            mediaPlayer.pause();
            playImageView.setImageResource(R.drawable.player_play_icon_image);
        } else if (videoView != null) {
            videoView.pause();
            playImageView.setImageResource(R.drawable.player_play_icon_image);
        }
    }

    /**
     * The icon switches to pause only when a target player exists.
     */
    void Play() {
        if (isSound && mediaPlayer != null) {
            mediaPlayer.start();
            playImageView.setImageResource(R.drawable.player_pause_icon_image);
        } else if (videoView != null) {
            videoView.start();
            playImageView.setImageResource(R.drawable.player_pause_icon_image);
        }
    }

    /**
     * Shared by the audio MediaPlayer and the VideoView; preparedPlayer is whichever player became
     * ready, and it is the player the seek bar controls.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(final MediaPlayer preparedPlayer) {
            // Durations are in milliseconds, so a 180,000 ms track gives the bar a max of 180000,
            // matching the millisecond positions the update loop writes.
            seekBar.setMax(preparedPlayer.getDuration());
            // Posting here and again in onResume can leave two update loops running, since
            // removeCallbacks runs only in onPause and onDestroy.
            handler.post(playerRunnable);

            isPrepared = true;
            // Only audio starts here, because video was already started by the first play tap.
            if (isSound)
                Play();

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The loop's own setProgress calls pass false, so they
                    // do not seek the player back to its current position.
                    if (fromUser)
                        preparedPlayer.seekTo(seekBar.getProgress());
                }
            });
        }
    };
}
