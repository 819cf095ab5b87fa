function init() {
    view.customers = DB.customer.all().order_by('name');
}
