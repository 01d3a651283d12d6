/*
 * Binds the main menu layout: a LinearLayout root holding twenty-eight buttons and one
 * RelativeLayout group, each exposed as a final field. inflate builds the tree from
 * activity_main_layout and passes it to bind, which looks up all twenty-nine children by ID before
 * constructing anything. If any one is missing, no binding is created; a NullPointerException
 * names the first absent ID in lookup order. Field names are camelCase forms of the IDs, so
 * audioConfig comes from audio_config.
 */
package com.lorvefen.tmeme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvefen.tmeme.R;

public final class ActivityMainLayoutBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public final reference is set once in the constructor and points at a view inside
   * rootView's tree.
   */
  @NonNull
  public final Button aeDefaultTempList;

  @NonNull
  public final Button aeImageTemp;

  @NonNull
  public final Button alien;

  @NonNull
  public final Button audioConfig;

  @NonNull
  public final Button btnLanguage;

  @NonNull
  public final Button btnSRRecord;

  @NonNull
  public final Button btnSplice;

  @NonNull
  public final Button cameraConfig;

  @NonNull
  public final Button clearCache;

  @NonNull
  public final Button directEdit;

  @NonNull
  public final Button draftList;

  @NonNull
  public final Button export;

  @NonNull
  public final Button imageTrans;

  @NonNull
  public final Button player;

  @NonNull
  public final Button record;

  @NonNull
  public final Button recordSquare;

  @NonNull
  public final Button recordTemplate;

  @NonNull
  public final Button recordWide;

  @NonNull
  public final Button resetConfig;

  @NonNull
  public final Button sameStyle;

  @NonNull
  public final Button selectMediaAndEdit;

  @NonNull
  public final Button shortVideoEdit;

  @NonNull
  public final Button soundEffect;

  @NonNull
  public final Button soundEffectNp;

  /**
   * The only child that is not a Button; bind looks it up as a RelativeLayout.
   */
  @NonNull
  public final RelativeLayout srGroup;

  @NonNull
  public final Button uiConfig;

  @NonNull
  public final Button zishuo;

  @NonNull
  public final Button zishuo2;

  @NonNull
  public final Button zishuo3;

  /**
   * Private, so instances come only from bind. The parameters follow the same order as the fields
   * and as the lookups in bind.
   */
  private ActivityMainLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button aeDefaultTempList, @NonNull Button aeImageTemp, @NonNull Button alien,
      @NonNull Button audioConfig, @NonNull Button btnLanguage, @NonNull Button btnSRRecord,
      @NonNull Button btnSplice, @NonNull Button cameraConfig, @NonNull Button clearCache,
      @NonNull Button directEdit, @NonNull Button draftList, @NonNull Button export,
      @NonNull Button imageTrans, @NonNull Button player, @NonNull Button record,
      @NonNull Button recordSquare, @NonNull Button recordTemplate, @NonNull Button recordWide,
      @NonNull Button resetConfig, @NonNull Button sameStyle, @NonNull Button selectMediaAndEdit,
      @NonNull Button shortVideoEdit, @NonNull Button soundEffect, @NonNull Button soundEffectNp,
      @NonNull RelativeLayout srGroup, @NonNull Button uiConfig, @NonNull Button zishuo,
      @NonNull Button zishuo2, @NonNull Button zishuo3) {
    this.rootView = rootView;
    this.aeDefaultTempList = aeDefaultTempList;
    this.aeImageTemp = aeImageTemp;
    this.alien = alien;
    this.audioConfig = audioConfig;
    this.btnLanguage = btnLanguage;
    this.btnSRRecord = btnSRRecord;
    this.btnSplice = btnSplice;
    this.cameraConfig = cameraConfig;
    this.clearCache = clearCache;
    this.directEdit = directEdit;
    this.draftList = draftList;
    this.export = export;
    this.imageTrans = imageTrans;
    this.player = player;
    this.record = record;
    this.recordSquare = recordSquare;
    this.recordTemplate = recordTemplate;
    this.recordWide = recordWide;
    this.resetConfig = resetConfig;
    this.sameStyle = sameStyle;
    this.selectMediaAndEdit = selectMediaAndEdit;
    this.shortVideoEdit = shortVideoEdit;
    this.soundEffect = soundEffect;
    this.soundEffectNp = soundEffectNp;
    this.srGroup = srGroup;
    this.uiConfig = uiConfig;
    this.zishuo = zishuo;
    this.zishuo2 = zishuo2;
    this.zishuo3 = zishuo3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received and passed to the constructor.
    return rootView;
  }

  @NonNull
  public static ActivityMainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false means the root is inflated standalone and is never
    // added anywhere here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. When it is true, the root is added
    // afterwards with addView, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_main_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is a single exit for every failed lookup. Each step writes id before
    // searching, so the code after the block knows which ID was missing. Lookups run
    // alphabetically by ID name, and only the first gap is reported even if several children are
    // absent.
    missingId: {
      id = R.id.aeDefaultTempList;
      // findChildViewById returns null rather than throwing when no view has the ID, which is what
      // each null check relies on.
      Button aeDefaultTempList = ViewBindings.findChildViewById(rootView, id);
      if (aeDefaultTempList == null) {
        break missingId;
      }

      id = R.id.aeImageTemp;
      Button aeImageTemp = ViewBindings.findChildViewById(rootView, id);
      if (aeImageTemp == null) {
        break missingId;
      }

      id = R.id.alien;
      Button alien = ViewBindings.findChildViewById(rootView, id);
      if (alien == null) {
        break missingId;
      }

      // The ID is audio_config while the field is audioConfig. The same snake-to-camel mapping
      // applies to camera_config, record_square, record_template, record_wide, reset_config and
      // ui_config.
      id = R.id.audio_config;
      Button audioConfig = ViewBindings.findChildViewById(rootView, id);
      if (audioConfig == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      Button btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnSRRecord;
      Button btnSRRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnSRRecord == null) {
        break missingId;
      }

      id = R.id.btnSplice;
      Button btnSplice = ViewBindings.findChildViewById(rootView, id);
      if (btnSplice == null) {
        break missingId;
      }

      id = R.id.camera_config;
      Button cameraConfig = ViewBindings.findChildViewById(rootView, id);
      if (cameraConfig == null) {
        break missingId;
      }

      id = R.id.clearCache;
      Button clearCache = ViewBindings.findChildViewById(rootView, id);
      if (clearCache == null) {
        break missingId;
      }

      id = R.id.directEdit;
      Button directEdit = ViewBindings.findChildViewById(rootView, id);
      if (directEdit == null) {
        break missingId;
      }

      id = R.id.draftList;
      Button draftList = ViewBindings.findChildViewById(rootView, id);
      if (draftList == null) {
        break missingId;
      }

      id = R.id.export;
      Button export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.imageTrans;
      Button imageTrans = ViewBindings.findChildViewById(rootView, id);
      if (imageTrans == null) {
        break missingId;
      }

      id = R.id.player;
      Button player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.record;
      Button record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      id = R.id.record_square;
      Button recordSquare = ViewBindings.findChildViewById(rootView, id);
      if (recordSquare == null) {
        break missingId;
      }

      id = R.id.record_template;
      Button recordTemplate = ViewBindings.findChildViewById(rootView, id);
      if (recordTemplate == null) {
        break missingId;
      }

      id = R.id.record_wide;
      Button recordWide = ViewBindings.findChildViewById(rootView, id);
      if (recordWide == null) {
        break missingId;
      }

      id = R.id.reset_config;
      Button resetConfig = ViewBindings.findChildViewById(rootView, id);
      if (resetConfig == null) {
        break missingId;
      }

      id = R.id.sameStyle;
      Button sameStyle = ViewBindings.findChildViewById(rootView, id);
      if (sameStyle == null) {
        break missingId;
      }

      id = R.id.selectMediaAndEdit;
      Button selectMediaAndEdit = ViewBindings.findChildViewById(rootView, id);
      if (selectMediaAndEdit == null) {
        break missingId;
      }

      id = R.id.shortVideoEdit;
      Button shortVideoEdit = ViewBindings.findChildViewById(rootView, id);
      if (shortVideoEdit == null) {
        break missingId;
      }

      id = R.id.soundEffect;
      Button soundEffect = ViewBindings.findChildViewById(rootView, id);
      if (soundEffect == null) {
        break missingId;
      }

      id = R.id.soundEffectNp;
      Button soundEffectNp = ViewBindings.findChildViewById(rootView, id);
      if (soundEffectNp == null) {
        break missingId;
      }

      // Declared as RelativeLayout, so a view of another type under srGroup fails here with
      // ClassCastException rather than the missing-view NullPointerException.
      id = R.id.srGroup;
      RelativeLayout srGroup = ViewBindings.findChildViewById(rootView, id);
      if (srGroup == null) {
        break missingId;
      }

      id = R.id.ui_config;
      Button uiConfig = ViewBindings.findChildViewById(rootView, id);
      if (uiConfig == null) {
        break missingId;
      }

      id = R.id.zishuo;
      Button zishuo = ViewBindings.findChildViewById(rootView, id);
      if (zishuo == null) {
        break missingId;
      }

      id = R.id.zishuo2;
      Button zishuo2 = ViewBindings.findChildViewById(rootView, id);
      if (zishuo2 == null) {
        break missingId;
      }

      // This is the last lookup; getting past it means every required child exists.
      id = R.id.zishuo3;
      Button zishuo3 = ViewBindings.findChildViewById(rootView, id);
      if (zishuo3 == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout's root is another
      // type. The argument order must match the constructor's parameter list exactly, since most
      // parameters share the Button type and a swap would still compile.
      return new ActivityMainLayoutBinding((LinearLayout) rootView, aeDefaultTempList, aeImageTemp,
          alien, audioConfig, btnLanguage, btnSRRecord, btnSplice, cameraConfig, clearCache,
          directEdit, draftList, export, imageTrans, player, record, recordSquare, recordTemplate,
          recordWide, resetConfig, sameStyle, selectMediaAndEdit, shortVideoEdit, soundEffect,
          soundEffectNp, srGroup, uiConfig, zishuo, zishuo2, zishuo3);
    }
    // Resolves the failing numeric ID to its resource name, such as one ending in id/zishuo3, and
    // throws. id is always assigned here because every break follows an assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
