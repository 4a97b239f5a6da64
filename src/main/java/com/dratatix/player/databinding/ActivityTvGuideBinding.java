/*
 * Binds the TV guide layout: a LinearLayout root holding two RecyclerViews, a GuideHoursView, two
 * ProgressBars, an ImageView and a set of TextViews, twenty views in all. inflate builds the tree
 * and passes it to bind. bind finds the views by id in a fixed sequence, stops at the first one
 * absent and names it in a NullPointerException. Only when every lookup succeeds does the private
 * constructor store the views in public final fields, which stay fixed for the life of the
 * binding.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;
import com.dratatix.player.ui.GuideHoursView;

public final class ActivityTvGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both RecyclerViews are only held here; this class configures neither of them.
   */
  @NonNull
  public final RecyclerView groupsRecycler;

  /**
   * Typed as TextView, so the element with this id must be a TextView or a subclass; the generic
   * lookup result is cast at assignment, and any other class fails with ClassCastException.
   */
  @NonNull
  public final TextView guideArchiveButton;

  /**
   * GuideHoursView comes from the app's own ui package, so the layout must place that class, or a
   * subclass, under this id.
   */
  @NonNull
  public final GuideHoursView guideHours;

  @NonNull
  public final TextView guideManageButton;

  @NonNull
  public final TextView guideNextButton;

  @NonNull
  public final TextView guideNowButton;

  @NonNull
  public final TextView guidePrevButton;

  @NonNull
  public final RecyclerView guideRecycler;

  @NonNull
  public final TextView guideSortButton;

  @NonNull
  public final TextView guideSourceName;

  @NonNull
  public final TextView guideWindowLabel;

  /**
   * loadingBar and messageText share their names with fields of the series detail binding, but
   * each binding resolves them only within its own root.
   */
  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView previewArchiveBadge;

  @NonNull
  public final TextView previewChannelName;

  @NonNull
  public final ImageView previewLogo;

  @NonNull
  public final TextView previewProgramDesc;

  @NonNull
  public final TextView previewProgramTime;

  @NonNull
  public final TextView previewProgramTitle;

  /**
   * A second ProgressBar, separate from loadingBar; both must be present for bind to succeed.
   */
  @NonNull
  public final ProgressBar previewProgress;

  /**
   * The twenty parameters follow field order; most are TextViews, so the argument order in bind
   * alone decides which view lands in which field.
   */
  private ActivityTvGuideBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView groupsRecycler, @NonNull TextView guideArchiveButton,
      @NonNull GuideHoursView guideHours, @NonNull TextView guideManageButton,
      @NonNull TextView guideNextButton, @NonNull TextView guideNowButton,
      @NonNull TextView guidePrevButton, @NonNull RecyclerView guideRecycler,
      @NonNull TextView guideSortButton, @NonNull TextView guideSourceName,
      @NonNull TextView guideWindowLabel, @NonNull ProgressBar loadingBar,
      @NonNull TextView messageText, @NonNull TextView previewArchiveBadge,
      @NonNull TextView previewChannelName, @NonNull ImageView previewLogo,
      @NonNull TextView previewProgramDesc, @NonNull TextView previewProgramTime,
      @NonNull TextView previewProgramTitle, @NonNull ProgressBar previewProgress) {
    this.rootView = rootView;
    this.groupsRecycler = groupsRecycler;
    this.guideArchiveButton = guideArchiveButton;
    this.guideHours = guideHours;
    this.guideManageButton = guideManageButton;
    this.guideNextButton = guideNextButton;
    this.guideNowButton = guideNowButton;
    this.guidePrevButton = guidePrevButton;
    this.guideRecycler = guideRecycler;
    this.guideSortButton = guideSortButton;
    this.guideSourceName = guideSourceName;
    this.guideWindowLabel = guideWindowLabel;
    this.loadingBar = loadingBar;
    this.messageText = messageText;
    this.previewArchiveBadge = previewArchiveBadge;
    this.previewChannelName = previewChannelName;
    this.previewLogo = previewLogo;
    this.previewProgramDesc = previewProgramDesc;
    this.previewProgramTime = previewProgramTime;
    this.previewProgramTitle = previewProgramTitle;
    this.previewProgress = previewProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tv_guide, parent, false);
    if (attachToParent) {
      // With a true flag the root joins parent before bind runs, so a later failure in bind leaves
      // the view in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvGuideBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Lookups follow field order; e.g. a layout lacking guideHours passes groupsRecycler and
    // guideArchiveButton, breaks with id set to R.id.guideHours, and none of the seventeen later
    // views are searched.
    missingId: {
      id = R.id.groupsRecycler;
      RecyclerView groupsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (groupsRecycler == null) {
        break missingId;
      }

      id = R.id.guideArchiveButton;
      TextView guideArchiveButton = ViewBindings.findChildViewById(rootView, id);
      if (guideArchiveButton == null) {
        break missingId;
      }

      id = R.id.guideHours;
      GuideHoursView guideHours = ViewBindings.findChildViewById(rootView, id);
      if (guideHours == null) {
        break missingId;
      }

      id = R.id.guideManageButton;
      TextView guideManageButton = ViewBindings.findChildViewById(rootView, id);
      if (guideManageButton == null) {
        break missingId;
      }

      id = R.id.guideNextButton;
      TextView guideNextButton = ViewBindings.findChildViewById(rootView, id);
      if (guideNextButton == null) {
        break missingId;
      }

      id = R.id.guideNowButton;
      TextView guideNowButton = ViewBindings.findChildViewById(rootView, id);
      if (guideNowButton == null) {
        break missingId;
      }

      id = R.id.guidePrevButton;
      TextView guidePrevButton = ViewBindings.findChildViewById(rootView, id);
      if (guidePrevButton == null) {
        break missingId;
      }

      id = R.id.guideRecycler;
      RecyclerView guideRecycler = ViewBindings.findChildViewById(rootView, id);
      if (guideRecycler == null) {
        break missingId;
      }

      id = R.id.guideSortButton;
      TextView guideSortButton = ViewBindings.findChildViewById(rootView, id);
      if (guideSortButton == null) {
        break missingId;
      }

      id = R.id.guideSourceName;
      TextView guideSourceName = ViewBindings.findChildViewById(rootView, id);
      if (guideSourceName == null) {
        break missingId;
      }

      id = R.id.guideWindowLabel;
      TextView guideWindowLabel = ViewBindings.findChildViewById(rootView, id);
      if (guideWindowLabel == null) {
        break missingId;
      }

      id = R.id.loadingBar;
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.previewArchiveBadge;
      TextView previewArchiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (previewArchiveBadge == null) {
        break missingId;
      }

      id = R.id.previewChannelName;
      TextView previewChannelName = ViewBindings.findChildViewById(rootView, id);
      if (previewChannelName == null) {
        break missingId;
      }

      id = R.id.previewLogo;
      ImageView previewLogo = ViewBindings.findChildViewById(rootView, id);
      if (previewLogo == null) {
        break missingId;
      }

      id = R.id.previewProgramDesc;
      TextView previewProgramDesc = ViewBindings.findChildViewById(rootView, id);
      if (previewProgramDesc == null) {
        break missingId;
      }

      id = R.id.previewProgramTime;
      TextView previewProgramTime = ViewBindings.findChildViewById(rootView, id);
      if (previewProgramTime == null) {
        break missingId;
      }

      id = R.id.previewProgramTitle;
      TextView previewProgramTitle = ViewBindings.findChildViewById(rootView, id);
      if (previewProgramTitle == null) {
        break missingId;
      }

      id = R.id.previewProgress;
      ProgressBar previewProgress = ViewBindings.findChildViewById(rootView, id);
      if (previewProgress == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout, and the twenty arguments must match
      // the constructor's parameter order.
      return new ActivityTvGuideBinding((LinearLayout) rootView, groupsRecycler, guideArchiveButton,
          guideHours, guideManageButton, guideNextButton, guideNowButton, guidePrevButton,
          guideRecycler, guideSortButton, guideSourceName, guideWindowLabel, loadingBar,
          messageText, previewArchiveBadge, previewChannelName, previewLogo, previewProgramDesc,
          previewProgramTime, previewProgramTitle, previewProgress);
    }
    // Resolves id through the root's Resources, so the message names the entry, such as its
    // id/guideHours part, instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
