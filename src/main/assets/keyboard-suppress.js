/*
 * Keeps the soft keyboard closed for the page's text fields while hidden is true, by setting
 * inputmode="none"; fields keep their focus and the scanner's keyboard input. Fields that appear
 * later are covered when they get focus. With false, each field gets its own inputmode back.
 * KeyboardVisibilityController evaluates "(" + this function + ")(true)" or "(false)".
 */
function (hidden) {
    var state = window.__soldafenKeyboard;
    if (!state) {
        state = window.__soldafenKeyboard = {
            hidden: false,
            // Each suppressed field and its own inputmode attribute, null when it had none.
            saved: new Map(),
            suppress: function (field) {
                if (field instanceof Element && field.matches('input, textarea')
                        && !state.saved.has(field)) {
                    state.saved.set(field, field.getAttribute('inputmode'));
                    field.setAttribute('inputmode', 'none');
                }
            },
            onFocus: function (event) {
                state.suppress(event.target);
            }
        };
    }
    if (state.hidden === hidden) {
        return;
    }
    state.hidden = hidden;
    if (hidden) {
        document.querySelectorAll('input, textarea').forEach(state.suppress);
        document.addEventListener('focusin', state.onFocus, true);
    } else {
        document.removeEventListener('focusin', state.onFocus, true);
        state.saved.forEach(function (inputMode, field) {
            if (inputMode === null) {
                field.removeAttribute('inputmode');
            } else {
                field.setAttribute('inputmode', inputMode);
            }
        });
        state.saved.clear();
    }
}
