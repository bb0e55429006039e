/*
 * Binds the player layout: a ConstraintLayout root holding a media3 PlayerView, a FrameLayout held
 * as webView, progress widgets (a SeekBar and current and total time texts), a volume ProgressBar,
 * an icon, three Buttons and several LinearLayout rows. inflate creates the tree from
 * R.layout.player and hands it to bind. bind performs thirteen child lookups in alphabetical id
 * order and builds the binding only when all of them succeed. Callers reach the views through the
 * final public fields, and the root through getRoot.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class PlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout audioSubtitleRow;

  @NonNull
  public final Button btnAudioTrack;

  @NonNull
  public final Button btnSource;

  @NonNull
  public final Button btnSubtitle;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final AppCompatImageView icon;

  /**
   * Same object as rootView. The root is exposed under this name as well as through getRoot.
   */
  @NonNull
  public final ConstraintLayout playerFragment;

  /**
   * The binding only holds this reference; it does not attach a player to the view.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView totalTime;

  @NonNull
  public final ProgressBar volume;

  /**
   * Held as a FrameLayout, so the view with id web_view must be a FrameLayout or bind throws
   * ClassCastException.
   */
  @NonNull
  public final FrameLayout webView;

  private PlayerBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout audioSubtitleRow,
      @NonNull Button btnAudioTrack, @NonNull Button btnSource, @NonNull Button btnSubtitle,
      @NonNull TextView currentTime, @NonNull AppCompatImageView icon,
      @NonNull ConstraintLayout playerFragment, @NonNull PlayerView playerView,
      @NonNull LinearLayout progressContainer, @NonNull LinearLayout progressRow,
      @NonNull SeekBar seekBar, @NonNull TextView totalTime, @NonNull ProgressBar volume,
      @NonNull FrameLayout webView) {
    this.rootView = rootView;
    this.audioSubtitleRow = audioSubtitleRow;
    this.btnAudioTrack = btnAudioTrack;
    this.btnSource = btnSource;
    this.btnSubtitle = btnSubtitle;
    this.currentTime = currentTime;
    this.icon = icon;
    this.playerFragment = playerFragment;
    this.playerView = playerView;
    this.progressContainer = progressContainer;
    this.progressRow = progressRow;
    this.seekBar = seekBar;
    this.totalTime = totalTime;
    this.volume = volume;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the inflated root stays unattached and gets no parent-derived
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated detached even when a parent is given. It is attached only by the
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the first missing id is reported.
    int id;
    // Lookups run in a fixed order, and each failure breaks out with id set to the failing
    // resource. For example, if seek_bar and volume are both absent, the message names seek_bar
    // because it is checked first.
    missingId: {
      id = R.id.audio_subtitle_row;
      LinearLayout audioSubtitleRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (audioSubtitleRow == null) {
        break missingId;
      }

      id = R.id.btn_audio_track;
      Button btnAudioTrack = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTrack == null) {
        break missingId;
      }

      id = R.id.btn_source;
      Button btnSource = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnSource == null) {
        break missingId;
      }

      id = R.id.btn_subtitle;
      Button btnSubtitle = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitle == null) {
        break missingId;
      }

      id = R.id.current_time;
      TextView currentTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (currentTime == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The root doubles as playerFragment. This cast runs after six child lookups, so a wrong
      // root type throws ClassCastException only once those six ids have been found.
      ConstraintLayout playerFragment = (ConstraintLayout) rootView;

      id = R.id.player_view;
      // The cast requires the view with id player_view to be a PlayerView or a subclass of it.
      PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progress_row;
      LinearLayout progressRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.total_time;
      TextView totalTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      id = R.id.volume;
      ProgressBar volume = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (volume == null) {
        break missingId;
      }

      id = R.id.web_view;
      FrameLayout webView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new PlayerBinding((ConstraintLayout) rootView, audioSubtitleRow, btnAudioTrack,
          btnSource, btnSubtitle, currentTime, icon, playerFragment, playerView, progressContainer,
          progressRow, seekBar, totalTime, volume, webView);
    }
    // This line is reached only through a break, so id always holds a resource that was looked up
    // and not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
