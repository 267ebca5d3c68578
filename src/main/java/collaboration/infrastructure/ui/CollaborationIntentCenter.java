/*
 * Makes Intents that open the team member, image detail and image pager screens, with their data
 * passed as extras under fixed string keys. Pager intents built from image ids turn each id into a
 * hub address through ImageHubService, while those built from local paths pass file URIs.
 */
package collaboration.infrastructure.ui;

import android.common.Guid;
import android.content.Context;
import android.content.Intent;

import collaboration.infrastructure.services.ImageHubService;

import java.util.ArrayList;
import java.util.List;

public class CollaborationIntentCenter
{
	public static Intent createTeamMembersIntent(Context context, Guid userId)
	{
		Intent intent = new Intent(context, TeamMembersActivity.class);
		intent.putExtra("UserId", userId);
		return intent;
	}
	
	public static Intent createImageDetailIntent(Context context, String imageUrl, String imagePath)
	{
		Intent intent = new Intent(context, ImageDetailActivity.class);
		intent.putExtra("imageUrl", imageUrl);
		intent.putExtra("imagePath", imagePath);
		// The two detail intents differ only in the path extra and this flag: the path-based one
		// sets it to false, the portrait one to true.
		intent.putExtra("useImageLoader", false);
		return intent;
	}
	
	public static Intent createPortraitImageDetailIntent(Context context, String imageUrl)
	{
		Intent intent = new Intent(context, ImageDetailActivity.class);
		intent.putExtra("imageUrl", imageUrl);
		intent.putExtra("useImageLoader", true);
		return intent;
	}

	public static Intent createImagePagerIntent(Context context, List<Guid> imageIds, ImageHubService imageHubService, int pos)
	{
		ArrayList<String> urlList = new ArrayList<String>();
		
		for(Guid imageId : imageIds)
		{
			// Mode 5 makes getImageName use a 1 by 1 size whatever is passed, so each address ends
			// in "<id>_5_1_1.jpg".
			String imageUrl = imageHubService.getImageUrl(imageId, 5, 1, 1, "jpg");
			urlList.add(imageUrl);
		}
		
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("imageUrlList", urlList);
		// pos is not checked here against the size of the list.
		intent.putExtra("displayPosition", pos);
		return intent;
	}

	public static Intent createImagePagerIntentViaUrls(Context context, ArrayList<String> urls, int pos) { 
		Intent intent = new Intent(context, ImagePagerActivity.class); 
		intent.putExtra("imageUrlList", urls); 
		intent.putExtra("displayPosition", pos); 
		// Only this pager intent sets FromAttachmentList, and its addresses go in unchanged.
		intent.putExtra("FromAttachmentList", true); 
		return intent; 
		}

	public static Intent createImageAndTextPagerIntent(Context context, List<Guid> imageIds, ArrayList<String> textList, ImageHubService imageHubService, int pos)
	{
		ArrayList<String> urlList = new ArrayList<String>();
		
		for(Guid imageId : imageIds)
		{
			String imageUrl = imageHubService.getImageUrl(imageId, 5, 1, 1, "jpg");
			urlList.add(imageUrl);
		}
		
		Intent intent = new Intent(context, ImagePagerExtendActivity.class);
		intent.putExtra("imageUrlList", urlList);
		// textList is not checked against imageIds, so the two lists can differ in length.
		intent.putExtra("textList", textList);
		intent.putExtra("displayPosition", pos);
		return intent;
	}
	
	public static Intent createImagePagerIntent(Context context, ArrayList<String> imageList, int pos)
	{
		ArrayList<String> urlList = new ArrayList<String>();
		
		for(String image : imageList)
		{
			if(image.startsWith("file://"))
			{
				urlList.add(image);
			}
			else
			{
				urlList.add("file://" + image);
			}
		}
		
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("imagePathList", urlList);
		intent.putExtra("displayPosition", pos);
		return intent;
	}
	
	public static Intent createImagePagerIntent(Context context, ArrayList<String> imageList, int pos, boolean isDeleteButtonVisibility)
	{
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("imagePathList", imageList);
		intent.putExtra("displayPosition", pos);
		intent.putExtra("isDeleteButtonVisibility", isDeleteButtonVisibility);
		return intent;
	}
}
