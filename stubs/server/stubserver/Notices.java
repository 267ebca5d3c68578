// Part of the server stand-in for the app's backend: campaigns, the popup message and the app config (suggested
// version and upgrade URL) that the domain engine reads.
package stubserver;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

final class Notices {
    private final StubServer s;
    String suggestedVersion = "1.0", upgradeUrl = "";
    /** The popup campaign; each user sees it once. */
    String popupType = "campaign", popupImage, popupLink = "http://docs.example/app/campaign.html";
    private final Set<UUID> popupSeen = new HashSet<>();
    private final JSONArray campaigns = new JSONArray();

    Notices(StubServer s) {
        this.s = s;
        popupImage = s.files.seed("popup", 0xf0ad4e, 320, 180);
        campaigns.put(J.o("Description", "新用户注册即送100积分", "ImageURL",
                s.files.seed("campaign-1", 0x5cb85c, 320, 180)));
        campaigns.put(J.o("Description", "积分可兑换话费卡、加油卡和洗车券", "ImageURL",
                s.files.seed("campaign-2", 0x337ab7, 320, 180)));
    }

    /** GET campaign: {"Messages":[{Description, ImageURL}]}. */
    Object campaigns(Req r) {
        return J.o("Messages", campaigns);
    }

    /** GET users/{id}/system/message: Code 1 with the popup the first time a user asks, else Code 0. */
    Object popup(Req r) {
        UUID user = r.id(0);
        if (user == null || popupImage == null || !popupSeen.add(user))
            return J.code(0, "");
        return J.o("Code", 1, "Description", "", "url", popupImage, "isEnable", true, "gotoUrl", popupLink,
                "type", popupType);
    }

    /** GET Config/RideSharing (on the domain root): {"SuggestedVersion","UpgradeUrl"}. */
    Object config(Req r) {
        return J.o("Code", 0, "Description", "", "SuggestedVersion", suggestedVersion, "UpgradeUrl", upgradeUrl);
    }
}
