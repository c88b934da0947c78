package com.welvelix.client.model;

/**
 * One XMPP file transfer to send (ChatEngine.sendFile): the recipient's user id, the local file
 * and its description.
 */
public class FileSendRequest {
    private final String recipient;
    private final String filePath;
    private final String description;

    public FileSendRequest(String recipient, String filePath, String description) {
        this.recipient = recipient;
        this.filePath = filePath;
        this.description = description;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDescription() {
        return description;
    }
}
