function init() {
    view.customer = DB.customer.create();
}

// Saves the new customer (queued for upload) and goes back to the list.
function save() {
    view.customer.save();
    return dismiss();
}
