// Stands in for the host platform: list popups in their own windows, with a header, a footer and sub-menus.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.util.Condition
import com.intellij.ui.popup.list.ListPopupImpl

class PopupFactoryImpl {
  /**
   * Numbering, mnemonics, the row limit, preselection and automatic selection are ignored here,
   * and a data context without a project fails at construction; the platform honours all of them
   * and does not need a project.
   */
  open class ActionGroupPopup(
    title: String?, group: ActionGroup, dataContext: DataContext, useAlphaAsNumbers: Boolean, showNumbers: Boolean,
    showDisabledActions: Boolean, honorActionMnemonics: Boolean, private val disposeCallback: Runnable?, maxRowCount: Int,
    preselectCondition: Condition<AnAction>?, actionPlace: String?, autoSelection: Boolean,
  ) : ListPopupImpl(
    CommonDataKeys.PROJECT.getData(dataContext) ?: error("no project in the data context"),
    createStep(title, group, dataContext, useAlphaAsNumbers, showNumbers, showDisabledActions, honorActionMnemonics,
               preselectCondition, actionPlace, null, autoSelection)) {

    override fun dispose() {
      super.dispose()
      disposeCallback?.run()
    }

    companion object {
      /** A step whose items are the group's visible actions; choosing a group opens its items. */
      @JvmStatic
      fun createStep(title: String?, group: ActionGroup, dataContext: DataContext, useAlphaAsNumbers: Boolean, showNumbers: Boolean,
                     showDisabledActions: Boolean, honorActionMnemonics: Boolean, preselectCondition: Condition<AnAction>?,
                     actionPlace: String?, presentationFactory: Any?, autoSelection: Boolean): ListPopupStep<AnAction> {
        val place = actionPlace ?: "popup"
        val items = group.getChildren(null).filter { action ->
          val presentation = Presentation(action.templatePresentation.text)
          action.update(AnActionEvent(dataContext, presentation, place))
          presentation.isVisible && (showDisabledActions || presentation.isEnabled)
        }
        return object : ListPopupStep<AnAction> {
          override val title = title
          override val values = items
          override fun getTextFor(value: AnAction) = value.templatePresentation.text ?: value.toString()
          override fun hasSubstep(selectedValue: AnAction) = selectedValue is ActionGroup
          override fun onChosen(selectedValue: AnAction, finalChoice: Boolean): PopupStep<*>? {
            if (selectedValue is ActionGroup) {
              return createStep(null, selectedValue, dataContext, useAlphaAsNumbers, showNumbers, showDisabledActions,
                                honorActionMnemonics, preselectCondition, actionPlace, presentationFactory, autoSelection)
            }
            selectedValue.actionPerformed(AnActionEvent(dataContext, Presentation(getTextFor(selectedValue)), place))
            return null
          }
        }
      }
    }
  }
}

/**
 * The state function is kept but never shown; the platform's popup shows each action's state text
 * beside its name.
 */
open class StateActionGroupPopup(
  title: String, group: ActionGroup, dataContext: DataContext, useAlphaAsNumbers: Boolean, showNumbers: Boolean,
  showDisabledActions: Boolean, honorActionMnemonics: Boolean, disposeCallback: Runnable?, maxRowCount: Int,
  preselectCondition: Condition<AnAction>?, actionPlace: String?, autoSelection: Boolean,
  @Suppress("unused") val getState: (AnAction) -> String?,
) : PopupFactoryImpl.ActionGroupPopup(title, group, dataContext, useAlphaAsNumbers, showNumbers, showDisabledActions,
                                      honorActionMnemonics, disposeCallback, maxRowCount, preselectCondition, actionPlace,
                                      autoSelection)

