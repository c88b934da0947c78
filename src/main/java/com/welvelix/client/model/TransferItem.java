/*
 * Holds the label, local path, remote URL and list index of one transferable file, and can be
 * passed between components in a Parcel. HttpRequestProcessor reads the local path for uploads and
 * downloads and treats a set remote URL or label as already done. pruneCache sets the label to a
 * cached file's absolute path.
 */
package com.welvelix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelix.client.log.Logger;

public class TransferItem implements Parcelable {

  /**
   * Factory that Parcelable requires; createFromParcel delegates to the Parcel constructor.
   */
  public static final Parcelable.Creator<TransferItem> CREATOR = new Parcelable.Creator<TransferItem>() {
    @Override
    public TransferItem createFromParcel(Parcel in) {
      return parseParcel(in);
    }

    @Override
    public TransferItem[] newArray(int size) {
      return createArray(size);
    }

    public TransferItem parseParcel(Parcel in) {
      return new TransferItem(in);
    }

    public TransferItem[] createArray(int length) {
      return new TransferItem[length];
    }
  };

  private String label = null;
  private String localPath = null;
  private String remoteUrl = null;
  /**
   * Stays -1 until an index is given.
   */
  private int index = -1;

  /**
   * Reads the fields in the order writeToParcel writes them; changing one order without the other
   * shifts every field.
   */
  protected TransferItem(Parcel in) {
    this.label = in.readString();
    this.localPath = in.readString();
    this.remoteUrl = in.readString();
    this.index = in.readInt();
  }

  public TransferItem(String label, String localPath, String remoteUrl, int index) {
    this.label = label;
    this.localPath = localPath;
    this.remoteUrl = remoteUrl;
    this.index = index;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLocalPath() {
    return localPath;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public String getRemoteUrl() {
    return remoteUrl;
  }

  public void setRemoteUrl(String remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Swaps the two indices without a temporary by using their sum: 3 and 5 give 8, then the other
   * item gets 8 - 5 = 3 and this one gets 8 - 3 = 5. Equal indices are expected only when both
   * sides are the same object, which the assertion checks.
   */
  public void swapIndex(TransferItem item) {
    if (item.getIndex() != getIndex()) {
      this.index = this.index + item.getIndex();
      item.setIndex(this.index - item.getIndex());
      this.index = this.index - item.getIndex();
    } else {
      Logger.assertTrue(this == item, "FIXME :: Different objects having same index");
    }
  }

  public void logState() {
    Logger.logInfo("***** Remote URL = " + remoteUrl + " Index = " + index +" *******");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(label);
    out.writeString(localPath);
    out.writeString(remoteUrl);
    out.writeInt(index);
  }

}
