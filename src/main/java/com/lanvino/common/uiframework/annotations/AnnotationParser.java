package com.lanvino.common.uiframework.annotations;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.branding.ColoringProperties;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.collaboration.AbstractCollabPage;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnnotationParser {

	private static final String TAG                   = AnnotationParser.class.getSimpleName();
	private static final String LAYOUT_ID_FIELD_NAME = "mLayoutId";
	private static final String MENU_ID_FIELD_NAME   = "mMenuId";
    private static final Class[] PARSABLE_CLASSES = {
            AbstractScreen.class,
            PageFragmentFeatureX.class,
            AbstractCollabPage.class
    };

    /**
     * Shared by every container type and keyed by full class name. Each list holds the runtime
     * class's declared fields, then those of each superclass up to but excluding Object.
     */
    private static Map<String,List<Field>> fieldCache = new HashMap<String,List<Field>>();

    private AnnotationParser(){
	}

    private static void addClickListener(final View pViewWithId, final OnClickListener pClickListener) {
        if (pViewWithId == null || pClickListener == null) {
            throw new RuntimeException("Cannot set click listener " + pClickListener + " to " + pViewWithId);
        }
        pViewWithId.setOnClickListener(pClickListener);
    }

    private static void addLongClickListener(final View pViewWithId, final OnLongClickListener pClickListener) {
        if (pViewWithId == null || pClickListener == null) {
            throw new RuntimeException("Cannot set long click listener " + pClickListener + " to " + pViewWithId);
        }
        pViewWithId.setOnLongClickListener(pClickListener);
    }

    /**
     * Writes pViewId into the int field pFieldName declared directly on pClass. getDeclaredField
     * does not search superclasses, so pClass must be the declaring class; the method returns
     * false when it is not.
     */
    private static boolean assignIdToField(final Object pContainer, final Class<?> pClass, final int pViewId, final String pFieldName) throws IllegalAccessException {
        boolean bSuccessful = true;

        // A null class means the hierarchy walk passed every superclass without meeting one of
        // PARSABLE_CLASSES.
        if (pClass == null) {
            String classes = "[";
            for (final Class pCls: PARSABLE_CLASSES) {
                classes = classes + " " + pCls.getSimpleName();
            }
            classes += " ]";
            throw new RuntimeException(String.format("Did you try to parse data in a class that's not a subclass of these %s?", classes.trim()));
        }

        try {
            final Field fld = pClass.getDeclaredField(pFieldName);
            fld.setAccessible(true);
            fld.setInt(pContainer, pViewId);
        } catch (final NoSuchFieldException pE) {
            bSuccessful = false;
        }

        return bSuccessful;
    }

    private static View injectAndRecolor(final Object pContainer, final View pRootView, final boolean pRecolor, final Field pFld) throws IllegalAccessException {

        // load annotation arguments
        final Inject aInject = pFld.getAnnotation(Inject.class);
        int     viewId           = aInject.id();
        boolean shouldRecolor    = aInject.col();
        // Integer.MAX_VALUE marks an unset id. Falling back to value() also turns recoloring off,
        // so only views given through id() are ever recolored.
        if (viewId == Integer.MAX_VALUE) {
            viewId = aInject.value(); //id() was not set therefore use value() by default
            shouldRecolor = false;
        }
        final String  customName       = aInject.name();
        final ESetting backgroundColor = aInject.back();
        final ESetting foregroundColor = aInject.fore();
        final int      tag             = aInject.tag();
        final boolean  invertBg        = aInject.inv();
        final boolean  shouldFade      = aInject.fade();
        final boolean  thinFont        = aInject.thin();

        // try to resolve view id if only name is set
        if (customName != null && !customName.trim().isEmpty()) {
            // The name is consulted only when neither id() nor value() was set.
            if (viewId == Integer.MAX_VALUE) {
                viewId = Utils.getResourceId(customName);
            }
        }

        // inject or recolor
        View viewToInject = null;
        // Injection and recoloring never happen in the same call: with pRecolor true the field is
        // left untouched. The found view is returned either way so the caller can attach
        // listeners. It is null when the id is unresolved or the view is absent from pRootView.
        if (viewId != Integer.MAX_VALUE) {
            viewToInject = pRootView.findViewById(viewId);
            if (viewToInject != null) {
                if (!pRecolor) {
                    pFld.setAccessible(true); //pFld may not be public (private* etc.)
                    pFld.set(pContainer, viewToInject);
                } else {
                    if (shouldRecolor) {
                        final ColoringProperties props = Coloring.get().getCustomizer(pFld.getType());
                        props.setBackgroundColor(backgroundColor);
                        props.setForegroundColor(foregroundColor, invertBg);
                        props.setTag(tag);
                        props.setShouldFade(shouldFade);
                        props.setThinFont(thinFont);
                        props.setTarget(viewToInject);
                        props.applyChanges();
                    }
                }
            } else {
                Log.w(TAG, "Could not find view for " + pFld.getName());
            }
        }

        return viewToInject;
    }

    private static boolean isParsable(final Class<?> pClass) {
        boolean bParsable = false;
        for (final Class pCls : PARSABLE_CLASSES) {
            // This is an identity comparison, so only the listed classes match, not their
            // subclasses. The walk therefore stops exactly at the base class expected to declare
            // mMenuId and mLayoutId.
            if (pCls == pClass) {
                bParsable = true;
                break;
            }
        }
        return bParsable;
    }

	/**
	 * Parses Layout and Menu annotations and saves them in object's fields
	 * @param pContainer - the object to be parsed. Should be a subclass of one of PARSABLE_CLASSES
	 */
	public static void parsePredefinedFields(final Object pContainer) {
		try {
			// -1 is written when the class has no Menu or Layout annotation, so both fields are
			// always overwritten on success.
			int menuId   = -1;
            int layoutId = -1;

            Class container = pContainer.getClass();
            // get values from annotations
            if ( container != null ) {
                if ( container.isAnnotationPresent(Menu.class)) {
                    final Menu aMenu = (Menu)container.getAnnotation(Menu.class);
                    menuId = aMenu.value();
                }
                if ( container.isAnnotationPresent(Layout.class)) {
                    final Layout aLayout = (Layout)container.getAnnotation(Layout.class);
                    layoutId = aLayout.value();
                }
            }

            // then go up in the class hierarchy, until class is parsable
            while (container!= null) {
                if (isParsable(container)) {
                    break;
                }
                container = container.getSuperclass();
            }

			assignIdToField(pContainer, container, menuId,   MENU_ID_FIELD_NAME);
			assignIdToField(pContainer, container, layoutId, LAYOUT_ID_FIELD_NAME);

		} catch (final Exception pE) {
			Log.e(TAG, "Parsing data annotations went wrong, issue: ", pE);
		}
    }



	/**
	 * Parses an object for @Inject annotations and sets the annotated fields to the found views.
	 * Alternatively, if pRecolor is set to true, recolorizes the found views with the
	 * appropriate ESetting values.
	 *
	 * @param pContainer - parsed object that contains fields with @Inject annotation
	 * @param pRootView - parsed object's root view
	 * @param pRecolor - indicates whether to recolorize the parsed view or inject references as local fields
	 */
	public static void parseViews(final Object pContainer, final View pRootView, final boolean pRecolor) {
		try {
            // get fields from cache if possible
            List<Field> fields = fieldCache.get(pContainer.getClass().getName());

            // cache miss - get fields from class and save to cache
            if (fields == null) {
                Log.d(TAG, "Field cache miss!");

                //find all (annotated) fields in class and all of its superclasses
                fields = new ArrayList<Field>();
                Class parseables = pContainer.getClass();
                while (parseables != null && parseables != Object.class) {
                    fields.addAll(Arrays.asList(parseables.getDeclaredFields()));
                    parseables = parseables.getSuperclass();
                }

                fieldCache.put(pContainer.getClass().getName(), fields);

                // cache hit - fields already collected
            } else {
                Log.d(TAG, "Field cache hit!");
            }

            // iterate through all declared fields in the class
			for (final Field fld : fields) {
				if (fld.isAnnotationPresent(Inject.class)) {
					// replace with view reference and/or recolorize it
					final View injectionResult = injectAndRecolor(pContainer, pRootView, pRecolor, fld);

					// add listeners if available
					if (injectionResult != null && fld.isAnnotationPresent(Clickable.class) && pContainer instanceof OnClickListener) {
						addClickListener(injectionResult, (OnClickListener)pContainer);

					}
					if (injectionResult != null && fld.isAnnotationPresent(LongClickable.class) && pContainer instanceof OnLongClickListener) {
						addLongClickListener(injectionResult, (OnLongClickListener)pContainer);
					}
				}
            }
        } catch (final Exception pE) {
            Log.e(TAG, "Parsing annotations went wrong, issue: ", pE);
        }
	}

}
