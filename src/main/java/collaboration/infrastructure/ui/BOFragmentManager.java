/*
 * Tracks which fragments are shown in a host container, using static state that every caller
 * shares. Module fragments are registered under a tag by attachFragment. showFragment switches
 * between them in one transaction that hides every live entry, removes entries marked out of use,
 * and then shows the tagged fragment or adds the given one. Login fragments are kept apart in a
 * map keyed by tag, with one current selection, and each showLoginFragment replaces the fragment
 * rather than reusing it. Both show methods return 0 when the commit succeeds and -1 when it
 * throws.
 */
package collaboration.infrastructure.ui;

import android.common.log.Logger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BOFragmentManager {
	public static FragmentManager fragmentManager;

	public static ArrayList<BOFragmentManageObject> moduleFragments = new ArrayList<BOFragmentManageObject>();
	public static HashMap<String, Fragment> loginFragments = new HashMap<String, Fragment>();

	public static String selectedFragmentKey;
	public static String selectedLoginFragmentKey;
	public static Fragment selectedLoginFragment;

	public static void setFragmentManager(FragmentManager fm) {
		fragmentManager = fm;
	}

	public static class BOFragmentManageObject {
		public String _tag = "";
		public Fragment _fragment;
		public boolean reused = true;
		/**
		 * Set when another fragment is attached under the same tag, so the next showFragment
		 * removes the entry from both the container and the list.
		 */
		public boolean isOutOfUse = false;
	}

	/**
	 * Returns the first live entry whose tag is non-empty and matches. It returns null for an
	 * empty tag, or when only out-of-use entries match.
	 */
	public static BOFragmentManageObject getFragmentObjectForTag(String tag) {
		if (!TextUtils.isEmpty(tag)) {
			for (BOFragmentManageObject managerFragment : moduleFragments) {
				if (!TextUtils.isEmpty(managerFragment._tag)
						&& managerFragment._tag.equals(tag)
						&& !managerFragment.isOutOfUse) {
					return managerFragment;
				}
			}
		}
		return null;
	}

	public static void removeFragmentObjectForTag(String tag) {
		// Removes at most the first entry with the tag, whether live or not, and the break stops
		// the loop from going on over a list it has just changed.
		for (BOFragmentManageObject managerFragment : moduleFragments) {
			if (managerFragment._tag.equals(tag)) {
				moduleFragments.remove(managerFragment);
				break;
			}
		}
	}

	public static int showFragment(FragmentManager fm, int fragmentResourceId,
			String fragmentTag, Fragment fragment, boolean reused) {
		setFragmentManager(fm);
		if (moduleFragments == null) {
			moduleFragments = new ArrayList<BOFragmentManageObject>();
		}
		int result = -1;
		synchronized (moduleFragments) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			// Drop fragments marked out of use, hide all others
			int i = 0;
			// The index only moves on in the hide branch, because a removal shifts the next entry
			// into slot i.
			while (i < moduleFragments.size()) {
				BOFragmentManageObject moduleFragment = moduleFragments.get(i);
				if (moduleFragment.isOutOfUse) {
					fragmentTransaction.remove(moduleFragment._fragment);
					moduleFragments.remove(moduleFragment);
				} else {
					fragmentTransaction.hide(moduleFragment._fragment);
					i++;
				}
			}

			// When the tag has no live entry, the given fragment is added to the container but not
			// to the list. It can only be reshown here after attachFragment registers it.
			BOFragmentManageObject bofragment = getFragmentObjectForTag(fragmentTag);
			if (bofragment == null) {
				try {
					fragmentTransaction.add(fragmentResourceId, fragment,
							fragmentTag);
					fragmentTransaction.commit();
					selectedFragmentKey = fragmentTag;
					result = 0;
				} catch (Exception ex) {
					Logger.warning("Change Fragment",
							"transaction add operation is commited failed.");
					ex.printStackTrace();
				}
			} else {
				try {
					fragmentTransaction.show(bofragment._fragment);
					fragmentTransaction.commit();
					selectedFragmentKey = fragmentTag;
					// Only reshown fragments get the action bar and data refresh; newly added ones
					// do not.
					if (bofragment._fragment instanceof BOFragment) {
						((BOFragment) bofragment._fragment).initActionBarView();
						((BOFragment) bofragment._fragment).refreshFragmentData();
					}
					result = 0;
				} catch (Exception ex) {
					Logger.warning("Change Fragment",
							"transaction show operation is commited failed.");
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	public static void attachFragment(String fragmentTag, Fragment fragment,
			boolean reused) {

		if (!TextUtils.isEmpty(fragmentTag)) {
			if (moduleFragments == null) {
				moduleFragments = new ArrayList<BOFragmentManageObject>();
			}
			for (BOFragmentManageObject managerFragment : moduleFragments) {
				if (!TextUtils.isEmpty(managerFragment._tag)
						&& managerFragment._tag.equals(fragmentTag)) {
					// Attaching the same instance again leaves the old entry live and appends a
					// second one, so one tag can hold two live entries for one fragment; the
					// lookup returns the first.
					if (managerFragment._fragment != fragment) {
						managerFragment.isOutOfUse = true;
					}
				}
			}
			BOFragmentManageObject bo = new BOFragmentManageObject();
			bo.reused = reused;
			bo._tag = fragmentTag;
			bo._fragment = fragment;
			bo.isOutOfUse = false;
			moduleFragments.add(bo);
		}
	}

	public static int showLoginFragment(FragmentManager fm,
			int fragmentResourceId, String fragmentTag, Fragment fragment,
			boolean reused) {
		int result = -1;

		if (loginFragments == null) {
			loginFragments = new HashMap<String, Fragment>();
		}
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// The hide joins the same transaction as the later remove or add, so it is committed with
		// whichever of those commits first.
		if (selectedLoginFragment != null) {
			fragmentTransaction.hide(selectedLoginFragment);
			selectedLoginFragmentKey = null;
			selectedLoginFragment = null;
		}

		Fragment loginfragment = loginFragments.get(fragmentTag);
		if (loginfragment != null) {
			// A fragment already mapped under the tag is removed and the new one is added, so
			// login fragments are never reshown.
			try {
				fragmentTransaction.remove(loginfragment);
				fragmentTransaction.commit();
				loginFragments.remove(fragmentTag);
				System.gc();
				// A committed transaction cannot be committed again
				fragmentTransaction = fm.beginTransaction();
			} catch (Exception ex) {
				Logger.warning("Change Login Fragment",
						"transaction remove operation is commited failed.");
				ex.printStackTrace();
				return result;
			}

		}
		try {
			fragmentTransaction.add(fragmentResourceId, fragment, fragmentTag);
			// The map entry is made before the commit, so a failed commit still leaves the
			// fragment mapped under the tag while the selection stays null.
			loginFragments.put(fragmentTag, fragment);
			fragmentTransaction.commit();
			selectedLoginFragment = fragment;
			selectedLoginFragmentKey = fragmentTag;
			result = 0;
		} catch (Exception ex) {
			Logger.warning("Change Login Fragment",
					"transaction add operation is commited failed.");
			ex.printStackTrace();
		}

		return result;
	}

	public static void removeLoginFragment(FragmentManager fm, String fragmentTag) {
		if (loginFragments != null) {
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			Fragment loginfragment = loginFragments.get(fragmentTag);
			if (loginfragment != null) {
				try {
					fragmentTransaction.remove(loginfragment);
					fragmentTransaction.commit();
					loginFragments.remove(fragmentTag);
				} catch (Exception ex) {
					Logger.warning("Change Login Fragment",
							"transaction remove operation is commited failed.");
					ex.printStackTrace();
				}

			}
		}
	}

	public static void removeLoginFragments() {
		if (loginFragments != null) {
			// This only drops the references and makes no fragment transaction, so fragments
			// already in the container stay there.
			loginFragments.clear();
		}
		selectedLoginFragmentKey = null;
		selectedLoginFragment = null;
	}
}
