/*
 * Puts one scanned code into the page's focused text field as typing would. ScannerController
 * appends (payload, expectedUrl, expectedToken) to this function expression and evaluates it; the
 * returned word becomes its message. "stale" means the page or its scan token changed.
 */
(function (payload, expectedUrl, expectedToken) {
    if (location.href !== expectedUrl || window.__soldafenScanPageToken !== expectedToken) {
        return 'stale';
    }
    var field = document.activeElement;
    var singleLine = field instanceof HTMLInputElement
            && /^(text|search|url|tel|email|password)$/.test(field.type);
    if (!(singleLine || field instanceof HTMLTextAreaElement) || field.disabled || field.readOnly) {
        return 'choose-field';
    }
    if (singleLine && /[\r\n]/.test(payload)) {
        return 'invalid';
    }
    // Email fields have no selection API; the code is then added at the end.
    var start = field.selectionStart === null ? field.value.length : field.selectionStart;
    var end = field.selectionStart === null ? start : field.selectionEnd;
    var value = field.value.slice(0, start) + payload + field.value.slice(end);
    if (field.maxLength >= 0 && value.length > field.maxLength) {
        return 'too-long';
    }
    // The prototype's setter is used, so a page that wraps the field's own value property still
    // sees the events below as a change.
    Object.getOwnPropertyDescriptor(Object.getPrototypeOf(field), 'value').set.call(field, value);
    if (field.selectionStart !== null) {
        field.setSelectionRange(start + payload.length, start + payload.length);
    }
    field.dispatchEvent(new Event('input', { bubbles: true }));
    field.dispatchEvent(new Event('change', { bubbles: true }));
    return field.value === value && document.activeElement === field ? 'delivered' : 'interrupted';
})
